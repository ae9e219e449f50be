/*
 * Lets a logged-in user view and change the avatar, nickname and sex, filling them from
 * UserSharedPrefs and routing every tap through one onClick switch keyed on view id. The back,
 * nickname and sex rows open other screens and finish this one. The photo row opens a bottom
 * dialog whose choices start the camera or an image picker for a result. onActivityResult scales
 * the chosen image to a file and passes its path to setBitmap, which uploads it and, on code 1001,
 * saves the path and shows the image.
 */
package com.alrelia.todaychina.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.util.FileCache;
import com.alrelia.todaychina.util.ImageBig;
import com.alrelia.todaychina.view.CircleImageView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;

import org.json.JSONObject;

public class PersonalChangeActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.change_back_btn)
	ImageView change_back_btn;

	@ViewInject(R.id.change_nickname_select)
	RelativeLayout change_nickname_select;

	@ViewInject(R.id.change_nickname)
	TextView change_nickname;

	/**
	 * Bound by findViewById in onCreate rather than by annotation, so it must be set before
	 * setView uses it.
	 */
	private CircleImageView change_photo;

	@ViewInject(R.id.change_photo_select)
	RelativeLayout change_photo_select;

	@ViewInject(R.id.change_sex_select)
	RelativeLayout change_sex_select;

	@ViewInject(R.id.change_sex)
	TextView change_sex;

	private DiscoveryServiceImpl discoveryService;
	private FileCache fileCache;
	private UserSharedPrefs userSP;
	private Dialog photoSelectDialog;
	private Context mContext;
	private Intent intent;
	/**
	 * Camera output path; onActivityResult builds the same path again instead of reading this
	 * field.
	 */
	private String OUTPUTFILEPATH;

	/**
	 * Loaded in setView; setBitmap overwrites picPath before the upload.
	 */
	private int sex;
	private String nickName;
	private String picPath;

	// 获取屏幕的分辨率
	public int screenWidth;
	public int screenHight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		discoveryService = new DiscoveryServiceImpl(mContext);
		userSP = new UserSharedPrefs(mContext);
		fileCache =new FileCache(mContext);

		change_photo = (CircleImageView) findViewById(R.id.change_photo);
		setView();
		setClickListener();

	}

	private void setView() {

		sex = userSP.getSex();
		nickName = userSP.getUserNickname();
		picPath = userSP.getUser_picture();	
		// An empty path leaves the layout's default image in place.
		if (!picPath.equals("")) {
			change_photo.setImageURI(Uri.parse(picPath));
		} 
		// 0 shows male, 1 shows female, and any other value shows a placeholder.
		if (sex == 0) {
			change_sex.setText("男");
		} else if (sex == 1) {
			change_sex.setText("女");
		} else {

			change_sex.setText("(无)");
		}
		if (nickName.equals("")) {
			change_nickname.setText("(无)");
		} else {
			change_nickname.setText(nickName);
		}

	}

	private void setClickListener() {
		change_back_btn.setOnClickListener(this);
		change_photo_select.setOnClickListener(this);
		change_nickname_select.setOnClickListener(this);
		change_sex_select.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		
		
		switch (v.getId()) {
		case R.id.change_back_btn:
			intent = new Intent(this, PersonalActivity.class);
			startActivity(intent);
			finish();
			break;
		
		case R.id.change_photo_select:
			// 弹出提示button
			photoSelectDialog = new Dialog(mContext, R.style.avatar_dialog);
			photoSelectDialog.setCancelable(true);
			photoSelectDialog.setCanceledOnTouchOutside(true);
			photoSelectDialog.setContentView(R.layout.dialog_photo_select);

			TextView take_photo = (TextView) photoSelectDialog
					.findViewById(R.id.take_photo);
			TextView take_from_phone = (TextView) photoSelectDialog
					.findViewById(R.id.take_from_phone);
			TextView cancle_select_photo = (TextView) photoSelectDialog
					.findViewById(R.id.cancle_select_photo);

			take_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					photoSelectDialog.dismiss();

					// The camera writes the full-size photo to avatar.jpg in the image cache
					// directory, and the result branch reads back that same name.
					OUTPUTFILEPATH = fileCache.getImageCacheDir()
							.getAbsolutePath()
							+ File.separator
							+ "avatar.jpg";

					// Request code matched by case 0x0bce in onActivityResult.
					final int TAKE_PHOTO = 0x0bce;
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(OUTPUTFILEPATH)));
					startActivityForResult(intent, TAKE_PHOTO);
				}
			});

			take_from_phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					photoSelectDialog.dismiss();
					// Request code matched by case 0x0bcd in onActivityResult.
					final int PICK_PHOTO = 0x0bcd;
					Intent intent = new Intent();
					intent.setType("image/*");
					// 调用Gallery显示指定类型的图片
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, PICK_PHOTO);
				}
			});

			cancle_select_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					photoSelectDialog.dismiss();
				}
			});

			// Width 99% and height 50% of the screen; for example, 1080x1920 gives 1069x960 after
			// the int cast.
			WindowManager.LayoutParams params = photoSelectDialog.getWindow()
					.getAttributes();
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			screenWidth = wm.getDefaultDisplay().getWidth();
			screenHight = wm.getDefaultDisplay().getHeight();
			params.width = (int) (screenWidth * 0.99);
			params.height = (int) (screenHight * 0.5);

			photoSelectDialog.getWindow().setGravity(Gravity.BOTTOM);
			photoSelectDialog.show();
			break;
		case R.id.change_nickname_select:
			intent = new Intent(this, NicknameChangeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.change_sex_select:
			intent = new Intent(this, SexChangeActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal_change;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			String path = "";

			switch (requestCode) {
			// 拍照或者挑选相册的照片
			case 0x0bcd:
				try {
					ContentResolver resolver = mContext.getContentResolver();
					// The row's _data column is the file path; a null cursor or URI lands in the
					// catch, which asks for a gallery photo.
					Cursor cursor = resolver.query(data.getData(), null, null,
							null, null);
					cursor.moveToFirst();
					// scalePicture gets the source path and 800x800 bounds; a null result skips
					// the upload.
					path = ImageBig.scalePicture(mContext,
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)), 800, 800);
					cursor.close();
					if (path != null) {
						setBitmap(path);
					}

				} catch (Exception e) {
					// Also reached when the row has no _data column, because getColumnIndexOrThrow
					// throws.
					toast("请选择图库中的照片");
					break;
				}
				break;
			case 0x0bce:
				// Scales the file the camera wrote to the path built in the take_photo listener.
				path = ImageBig.scalePicture(mContext,
						fileCache.getImageCacheDir()
						.getAbsolutePath()
						+ File.separator + "avatar.jpg", 800, 800);
				Log.d("path", String.valueOf(path));
				if (path != null) {
					setBitmap(path);
				}
				
				
				break;
			}
		}

	}

	/**
	 * A missing file only logs. Because picPath is set before the upload, it holds the new path
	 * even if the upload fails.
	 */
	private void setBitmap(String path) {
		Log.e("path", path);
		final File pic = new File(path);
		picPath = path;
		if (!pic.exists()) {
			LogUtils.d("file not exist!");
		} else {
			discoveryService.modifyAvatar(pic, new CustomResponseListener() {
				@Override
				public void onResponse(JSONObject response) {
					LogUtils.d(response.toString());
					try {
						// Code 1001 saves the path and refreshes the avatar, and 1002 shows a
						// failure toast; any other code does nothing.
						if (response.getInt("code") == 1001) {
							toast("修改头像成功");

							// 将图片路径保存到SharePrefs
							userSP.openEditor();
							userSP.setUser_picture(picPath);
							userSP.closeEditor();

							change_photo.setImageURI(Uri.parse(picPath));

						} else if (response.getInt("code") == 1002) {
							toast("修改头像失败，");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

}
