package com.alrelia.todaychina.config;

/** 
 * 200 OK 成功返回用户请求的数据 ,该操作是幂等的（Idempotent） 
 * 201 CREATED 新建或修改数据成功 
 * 202 Accepted 一个请求已经进入后台排队 （异步任务） 
 * 204 NO CONTENT 删除数据成功 
 * 400 INVALID REQUEST 用户发出的请求有错误，服务器没有进行新建或修改数据,该操作是幂等的 
 * 401 Unauthorized 无权限 
 * 403 Forbidden 访问被禁止 
 * 404 NOT FOUND 访问一个不存在的资源 
 * 406 Not Acceptable 用户请求的格式不可得 （比如用户请求JSON格式，但是只有XML格式） 
 * 410 GONE 验证错误
 * 422 Unprocesable entity 当创建一个对象时，发生一个验证错误 请求的资源被永久删除，且不会再得到的 有资源 
 * 500 INTERNAL SERVER ERROR 服务器发生错误，用户将无法判断发出的请求是否成功 
 */

public class HttpCode {
	/**
	 * Status codes the client compares against; getDescription maps only some of them to text.
	 */
	public static final int OK = 200;
	public static final int CREATED = 201;
	public static final int ACCEPTED = 202;
	public static final int NO_CONTENT = 204;
	public static final int NOT_MODIFIED = 304;
	public static final int INVALID_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int NOT_ACCEPTABLE = 406;
	public static final int GONE = 410;
	public static final int UNPROCESABLE_ENTITY = 422;
	public static final int INTERNAL_SERVER_ERROR = 500;

	/**
	 * Codes with no case here, such as 204 and 400, fall through and return "undefined".
	 */
	@SuppressWarnings("unused")
    public static String getDescription(int httpCode) {
		String description = "undefined";
		switch (httpCode) {
		case OK:
			description = "成功返回用户请求的数据";
			break;
		case CREATED:
			description = "新建或修改数据成功";
			break;
		case ACCEPTED:
			description = "请求已经进入后台排队";
			break;
		case NOT_MODIFIED:
			description = "服务器的数据没有更新";
			break;
		case UNAUTHORIZED:
			description = "没有权限（令牌、用户名、密码错误）";
			break;
		case FORBIDDEN:
			description = "访问被禁止";
			break;
		case NOT_FOUND:
			description = "访问不存在的记录";
			break;
		case NOT_ACCEPTABLE:
			description = "用户请求的格式不可得";
			break;
		case GONE:
			description = "验证错误";
			break;
		case UNPROCESABLE_ENTITY:
			description = "请求的资源被永久删除";
			break;
		case INTERNAL_SERVER_ERROR:
			description = "服务器内部错误";
			break;
		}
		return description;
	}
}
