/*
 * Declares the calls to the discovery server. None of them returns a value, and each passes its
 * answer or error to the given CustomResponseListener, whose default behaviour is only to log.
 */
package com.alrelia.todaychina.action;

import java.io.File;

/**
 * The discovery server: topics, comments, likes and profile changes.
 */
public interface DiscoveryService {
	void getLastTopics(CustomResponseListener listener);

	/**
	 * The time argument marks where an earlier page of topics should end.
	 */
	void getTenTopicsBefore(long time, CustomResponseListener listener);

	void getLastComments(String topicId, CustomResponseListener listener);

	/**
	 * The time argument plays the same role for a topic's comments.
	 */
	void getCommentsBefore(String topicId, long time, CustomResponseListener listener);

	void addComment(String topicId, String content, CustomResponseListener listener);

	void setLike(String topicId, boolean isLike, CustomResponseListener listener);

	void modifyNickname(String nickName, CustomResponseListener listener);

	void modifySex(int sex, CustomResponseListener listener);

	/**
	 * The avatar is sent as a file, not as a bitmap.
	 */
	void modifyAvatar(File bitmapFile, CustomResponseListener listener);
}
