/*
 * Picks or captures one image and hands it back to the fragment that launched it. createFragment
 * stores the picker mode, path name, photo name, storage type and snapshot flag as arguments, and
 * onCreate reads them back. On a fresh creation, the first layout of the preview image launches
 * the chosen source: the camera writing to a timestamped file, the gallery, a chooser offering
 * both, or a subclass's custom camera. onActivityResult resolves the image URI, previews it and
 * optionally saves a JPEG of the preview. finishPick then passes the result to the target fragment
 * and pops the back stack, and the result URI survives recreation through the saved instance
 * state.
 */
package com.dev.lib.basic.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.dev.lib.basic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 圖片拍攝、選取元件<br>
 * 建構子的參數中，若無特別需求，直接使用{@link #createFragment}來建立實體。<br>
 * <br>
 * 對應 {@link R.layout#fragment_image_preview fragment_image_preview.xml}
 */
public class SImagePickerFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
	/** 圖片命名的後綴名 */
	public final static String PHOTO_EXTENSION = ".jpg";
	/** 圖片暫存命名 */
	private static final String FOLDER_NAME_TMP_PHOTOS = "IMG";

	/** Identifier : 拍攝結果的資料來源 */
	private Uri m_resultUri = null;
	/** 圖片暫存的實體檔 */
	private File m_tmpFile = null;
	/** 預覽元件 */
	private ImageView m_previewImage = null;

	/** 拍攝閉環用 pathName */
	private String m_pathName = null;
	/** Identifier : 圖片拍攝方式類型 */
	private EPickerType m_picker = EPickerType.NATIVE_PICKER;
	/** Identifier : 圖片儲存類型 */
	private EPhotoStorageType m_storage = EPhotoStorageType.FIFTEEN;
	/**
	 * Photo name echoed back to the target fragment under ARG_PHOTO_NAME; onCreate defaults it to
	 * "pic1".
	 */
	private String m_photo = null;
	/**
	 * Whether a successful result also saves a JPEG of the preview; onCreate overwrites this
	 * initial value from the arguments.
	 */
	private boolean m_isNeedSnapshot = true;

	/** ARG : 圖片拍攝方式類型 */
	protected final static String ARG_PICKER_MODE = "ARG_PICKER_MODE";
	/** ARG : 拍攝閉環用 pathName */
	protected final static String ARG_PATH_NAME = "ARG_PATH_NAME";
	/**
	 * Public because finishPick also uses it as the extra key in the result intent the target
	 * receives.
	 */
	public final static String ARG_PHOTO_NAME = "ARG_PHOTO_NAME";
	protected final static String ARG_STORAGE_TYPE = "ARG_STORAGE_TYPE";
	protected final static String ARG_NEED_SNAPSHOT = "ARG_NEED_SNAPSHOT";
	/** STATE : 拍攝結果的資料來源 */
	protected final static String ARG_RESULT_URI = "ARG_RESULT_URI";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Without arguments the next line throws, and the catch below rethrows that as a
			// RuntimeException, so instances must come from createFragment.
			Bundle bundle = this.getArguments();
			this.m_picker = EPickerType.identifyType(bundle.getString(ARG_PICKER_MODE));
			this.m_pathName = bundle.getString(ARG_PATH_NAME);
			this.m_storage = EPhotoStorageType.identifyType(bundle.getString(ARG_STORAGE_TYPE));
			// The default also applies when createFragment was given a null photo name.
			this.m_photo = bundle.getString(ARG_PHOTO_NAME, "pic1");
			this.m_isNeedSnapshot = bundle.getBoolean(ARG_NEED_SNAPSHOT, false);
			if (savedInstanceState != null) {
				// Restores the file URI chosen before the camera opened, so a result arriving
				// after recreation still points at that file.
				this.m_resultUri = savedInstanceState.getParcelable(ARG_RESULT_URI);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("bundle missing or no correct");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_preview, container, false);
		this.m_previewImage = view.findViewById(R.id.imagePreview_image);
		// a recreated view waits for the result of the picker that is already open
		if (savedInstanceState == null) {
			// onGlobalLayout fires on the first layout pass and launches the picker, so the
			// external activity opens only after the preview view exists.
			this.m_previewImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ARG_RESULT_URI, this.m_resultUri);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onGlobalLayout() {
		// remove onGlobalListener
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.m_previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			this.m_previewImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		// Each start method uses its mode's ordinal as request code: CAMERA 0, CUSTOM_CAMERA 1,
		// NATIVE_PICKER 2, BOTH 3. onActivityResult does not check it and relies on m_picker
		// instead.
		switch (this.m_picker) {
		case CAMERA:
			this.startCamera();
			break;
		case CUSTOM_CAMERA:
			// start custom camera
		{
			this.m_resultUri = null;
			this.m_tmpFile = this.getOutputPhotoFile();
			this.m_resultUri = Uri.fromFile(SImagePickerFragment.this.m_tmpFile);
			// In this mode obtainResultData replaces the file URI with the result intent's data,
			// so the subclass must return the image URI as that data.
			this.startCustomCamera(EPickerType.CUSTOM_CAMERA.ordinal(), this.m_resultUri);
		}
			break;
		case NATIVE_PICKER:
			this.startImagePicker();
			break;
		case BOTH:
			this.startCameraAndPicker();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the preview untouched but still goes through finishPick.
		if (resultCode == Activity.RESULT_OK) {
			this.obtainResultData(data);
			this.m_previewImage.setImageURI(this.m_resultUri);
			try {
				// Any exception here, including a null bitmap from an unavailable drawing cache,
				// only shows a toast, and the result is still forwarded.
				if (true == this.m_isNeedSnapshot) {
					this.saveScreenShot(SImagePickerFragment.obtainViewScreenShot(this.m_previewImage));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this.getActivity(), "照片讀取錯誤", Toast.LENGTH_SHORT).show();
			}
		}
		this.finishPick(resultCode, data);
	}

	/**
	 * 根據拍照方式取得拍照結果
	 */
	private void obtainResultData(final Intent data) {
		// CAMERA is not handled here; it keeps the file URI that was handed to the camera as
		// EXTRA_OUTPUT.
		if (this.m_picker == EPickerType.NATIVE_PICKER) {
			this.m_resultUri = data.getData();
		}
		if (this.m_picker == EPickerType.CUSTOM_CAMERA) {
			this.m_resultUri = data.getData();
		}
		// A gallery pick returns a URI in the data, while a camera capture writes to the file, so
		// the URI set before launch is kept.
		if (this.m_picker == EPickerType.BOTH) {
			if (data != null && data.getData() != null) {
				this.m_resultUri = data.getData();
			}
		}
	}

	/**
	 * save the captured photo
	 *
	 * @param bitmap
	 *            the picture captured
	 */
	private void saveScreenShot(final Bitmap bitmap) {
		// The snapshot folder sits under the external storage root, unlike getOutputPhotoFile,
		// which uses the public Pictures directory; mkdir creates only this one level.
		File folder = new File(Environment.getExternalStorageDirectory(), this.getFolderNameTmpPhotos());
		if (!folder.exists()) {
			folder.mkdir();
		}
		String photoName = System.currentTimeMillis() + PHOTO_EXTENSION;
		File photofile = new File(folder, photoName);
		try (FileOutputStream fos = new FileOutputStream(photofile)) {
			// Quality 100 is the maximum JPEG quality; a failed write is only printed, and the
			// caller is not told.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 僅以內建相機拍照
	 */
	private void startCamera() {
		this.m_resultUri = null;
		this.m_tmpFile = this.getOutputPhotoFile();
		// The camera writes the image to this URI, and obtainResultData keeps it unchanged in
		// CAMERA mode.
		this.m_resultUri = Uri.fromFile(SImagePickerFragment.this.m_tmpFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, SImagePickerFragment.this.m_resultUri);
		this.startActivityForResult(intent, EPickerType.CAMERA.ordinal());
	}

	/**
	 * 僅以內建相簿選取照片
	 */
	private void startImagePicker() {
		String title = this.getString(R.string.imagePicker_chooserTitle);
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		this.startActivityForResult(Intent.createChooser(intent, title), EPickerType.NATIVE_PICKER.ordinal());
	}

	/**
	 * 相機拍攝或內建相簿選取照片
	 */
	private void startCameraAndPicker() {
		String title = this.getString(R.string.imagePicker_chooserTitle);
		this.m_resultUri = null;
		this.m_tmpFile = this.getOutputPhotoFile();
		// Must be set before obtainCameraCaptureIntents, which copies it into each camera intent
		// as EXTRA_OUTPUT.
		this.m_resultUri = Uri.fromFile(SImagePickerFragment.this.m_tmpFile);
		List<Intent> cameraIntents = this.obtainCameraCaptureIntents();
		Intent chooserIntent = Intent.createChooser(this.obtainGalleryPickerIntent(), title);
		// Adds the camera intents to the chooser next to the gallery targets; with no camera app
		// the list is empty and only the gallery appears.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
		this.startActivityForResult(chooserIntent, EPickerType.BOTH.ordinal());
	}

	/**
	 * 取得相機拍攝圖片的intent list
	 *
	 * @return  相機拍攝圖片的intent list
	 */
	private List<Intent> obtainCameraCaptureIntents() {
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Builds one intent per activity handling ACTION_IMAGE_CAPTURE, each pinned to its
		// component so that every camera app is listed separately.
		List<ResolveInfo> listCam = this.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.m_resultUri);
			cameraIntents.add(intent);
		}
		return cameraIntents;
	}

	/**
	 * 取得內建相簿圖片的intent
	 *
	 * @return  內建相簿圖片的intent
	 */
	private Intent obtainGalleryPickerIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		return intent;
	}

	/**
	 * [創建元件]
	 *
	 * @see #createFragment(EPickerType, String, String, EPhotoStorageType, boolean)
	 * @see EPickerType
	 */
	public static SImagePickerFragment createFragment(final EPickerType pickerType, final String pathName, final String photoName, final EPhotoStorageType storageType) {
		return SImagePickerFragment.createFragment(pickerType, pathName, photoName, storageType, true);
	}

	/**
	 * [創建元件]
	 *
	 * @see EPickerType
	 */
	public static SImagePickerFragment createFragment(final EPickerType pickerType, final String pathName, final String photoName, final EPhotoStorageType storageType, final boolean withSnapshot) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_PICKER_MODE, pickerType.name());
		bundle.putString(ARG_PATH_NAME, pathName);
		bundle.putString(ARG_PHOTO_NAME, photoName);
		bundle.putString(ARG_STORAGE_TYPE, storageType.name());
		bundle.putBoolean(ARG_NEED_SNAPSHOT, withSnapshot);
		SImagePickerFragment fragment = new SImagePickerFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * end the pick call and inform the trigger who call intent action
	 *
	 * @param resultCode
	 *            the RESULT_OK or RESULT_CANCEL code
	 * @param data
	 *            the data contains the captured photo into sd card
	 */
	private void finishPick(final int resultCode, Intent data) {
		// Without a target fragment the result is dropped, but the back stack is still popped.
		if (this.getTargetFragment() != null) {
			if (data == null) {
				data = new Intent();
			}
			// Runs for every result code, so the target must check resultCode; the photo name and
			// the current URI are attached either way, replacing any data URI the picker returned.
			data.putExtra(SImagePickerFragment.ARG_PHOTO_NAME, SImagePickerFragment.this.m_photo);
			data.setData(SImagePickerFragment.this.m_resultUri);
			this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), resultCode, data);
		}
		// Pops the top back stack entry, which removes this fragment only if it was the last one
		// added with addToBackStack.
		if (this.getFragmentManager().getBackStackEntryCount() > 0) {
			this.getFragmentManager().popBackStack();
		}
	}

	public static Bitmap obtainViewScreenShot(final View v) {
		Bitmap bitmap = null;
		v.setDrawingCacheEnabled(true);
		if (v.getDrawingCache() != null) {
			// Copies the cache so the bitmap outlives disabling the drawing cache below; returns
			// null when no cache could be built.
			bitmap = Bitmap.createBitmap(v.getDrawingCache());
		}
		v.setDrawingCacheEnabled(false);
		return bitmap;
	}

	/**
	 * 需繼承並實作拍照功能，並且在結果成功時，要用 setResult回傳至onActivityResult內
	 *
	 * @param requestCode requestCode
	 * @param output output
	 */
	protected void startCustomCamera(final int requestCode, final Uri output) {

	}

	/**
	 * Obtain path directory of photo
	 */
	public File getOutputPhotoFile() {
		// Files go in Pictures/<getFolderNameTmpPhotos()>, created with its parents; failing to
		// create it throws and aborts launching the picker.
		File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), getFolderNameTmpPhotos());
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new RuntimeException("cant not create directory");
			}
		}
		// Locale.US keeps the digits ASCII; names have one-second resolution, so two calls in the
		// same second return the same file, named IMG_ + yyyyMMdd + _ + HHmmss + .jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(directory.getAbsolutePath(), "IMG_" + timeStamp + PHOTO_EXTENSION);
	}

	/**
	 * 可供覆寫temp folder name
	 *
	 * @return temp folder name
	 */
	protected String getFolderNameTmpPhotos() {
		// Overriding this changes the folder used by both getOutputPhotoFile and saveScreenShot.
		return FOLDER_NAME_TMP_PHOTOS;
	}
}
