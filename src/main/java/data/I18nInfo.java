/*
 * Holds the localized strings for camera and library buttons, floating alerts, save-image prompts
 * and permission tips as public fields, and moves them between processes as a Parcel or as a JSON
 * string. The Parcel constructor and writeToParcel must handle the fields in one shared order,
 * because a Parcel has no keys. The JSON methods instead use each field's name as its key, so
 * their order is free. CREATOR is the entry point Android uses to rebuild an instance from a
 * Parcel.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class I18nInfo implements Parcelable {
	/**
	 * Each field is a display string. It stays null on a new instance until it is assigned, but
	 * comes back as an empty string after JsonStrToBean when its key is missing.
	 */
	public String mASButtonTitleCamera;
	public String mASButtonTitleLibrary;
	public String mFloatAlertTittle1;
	public String mFloatAlertTittle2;
	public String mSaveImageTittle;

	public String mFloatAlertCancel;
	public String mFloatAlertOk;
	public String mSaveImageCancel;
	public String mSaveImageOk;
	public String mFloatClose;
	public String mSetCameraPermissionInAppTip;
	public String mCameraPermissionInAppTip;
	public String mNeedCameraPermission;
	public String mNeedStoragePermission;
	public String mSetRecordPermissionInAppTip;
	public String mSetStoragePermissionInAppTip;
	public String mRecordPermissionInAppTip;
	public String mStoragePermissionInAppTip;
	public String mNeedRecordPermission;
	public String mSaveImageSuccessTip;
	public String mSaveImageFailTip;
	public String mOpenCameraFailTip;

	public I18nInfo() {
	}

	/**
	 * Reads the strings in exactly the order writeToParcel writes them. A field added, removed or
	 * moved in one method must change the same way in the other, or every later field will read a
	 * neighbour's value. A null that was written comes back as null.
	 */
	protected I18nInfo(Parcel in) {
		mASButtonTitleCamera = in.readString();
		mASButtonTitleLibrary = in.readString();
		mFloatAlertTittle1 = in.readString();
		mFloatAlertTittle2 = in.readString();
		mSaveImageTittle = in.readString();

		mFloatAlertCancel = in.readString();
		mFloatAlertOk = in.readString();
		mSaveImageCancel = in.readString();
		mSaveImageOk = in.readString();
		mFloatClose = in.readString();
		mSetCameraPermissionInAppTip = in.readString();
		mCameraPermissionInAppTip = in.readString();
		mNeedCameraPermission = in.readString();
		mNeedStoragePermission = in.readString();
		mSetRecordPermissionInAppTip = in.readString();
		mSetStoragePermissionInAppTip = in.readString();
		mRecordPermissionInAppTip = in.readString();
		mStoragePermissionInAppTip = in.readString();
		mNeedRecordPermission = in.readString();
		mSaveImageSuccessTip = in.readString();
		mSaveImageFailTip = in.readString();
		mOpenCameraFailTip = in.readString();
	}

	@Override
	public String toString() {
		// Meant for logging only. Its field order differs from the Parcel order, which is harmless
		// because nothing parses this text.
		return "I18nInfo{" +
				"mASButtonTitleCamera='" + mASButtonTitleCamera + '\'' +
				", mASButtonTitleLibrary='" + mASButtonTitleLibrary + '\'' +
				", mFloatAlertTittle1='" + mFloatAlertTittle1 + '\'' +
				", mFloatAlertTittle2='" + mFloatAlertTittle2 + '\'' +
				", mFloatAlertCancel='" + mFloatAlertCancel + '\'' +
				", mFloatAlertOk='" + mFloatAlertOk + '\'' +
				", mFloatClose='" + mFloatClose + '\'' +
				", mSaveImageTittle='" + mSaveImageTittle + '\'' +
				", mSaveImageCancel='" + mSaveImageCancel + '\'' +
				", mSaveImageOk='" + mSaveImageOk + '\'' +
				", mSetCameraPermissionInAppTip='" + mSetCameraPermissionInAppTip + '\'' +
				", mCameraPermissionInAppTip='" + mCameraPermissionInAppTip + '\'' +
				", mRecordPermissionInAppTip='" + mRecordPermissionInAppTip + '\'' +
				", mStoragePermissionInAppTip='" + mStoragePermissionInAppTip + '\'' +
				", mNeedCameraPermission='" + mNeedCameraPermission + '\'' +
				", mNeedStoragePermission='" + mNeedStoragePermission + '\'' +
				", mNeedRecordPermission='" + mNeedRecordPermission + '\'' +
				", mSetRecordPermissionInAppTip='" + mSetRecordPermissionInAppTip + '\'' +
				", mSetStoragePermissionInAppTip='" + mSetStoragePermissionInAppTip + '\'' +
				", mSaveImageSuccessTip='" + mSaveImageSuccessTip + '\'' +
				", mSaveImageFailTip='" + mSaveImageFailTip + '\'' +
				", mOpenCameraFailTip='" + mOpenCameraFailTip + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		// Zero means the Parcel carries no file descriptors, which holds because every field is a
		// plain string.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence is the Parcel layout: it must stay in step with the order in the Parcel
		// constructor.
		dest.writeString(mASButtonTitleCamera);
		dest.writeString(mASButtonTitleLibrary);
		dest.writeString(mFloatAlertTittle1);
		dest.writeString(mFloatAlertTittle2);
		dest.writeString(mSaveImageTittle);
		dest.writeString(mFloatAlertCancel);
		dest.writeString(mFloatAlertOk);
		dest.writeString(mSaveImageCancel);
		dest.writeString(mSaveImageOk);
		dest.writeString(mFloatClose);
		dest.writeString(mSetCameraPermissionInAppTip);
		dest.writeString(mCameraPermissionInAppTip);

		dest.writeString(mNeedCameraPermission);
		dest.writeString(mNeedStoragePermission);
		dest.writeString(mSetRecordPermissionInAppTip);
		dest.writeString(mSetStoragePermissionInAppTip);
		dest.writeString(mRecordPermissionInAppTip);
		dest.writeString(mStoragePermissionInAppTip);
		dest.writeString(mNeedRecordPermission);
		dest.writeString(mSaveImageSuccessTip);
		dest.writeString(mSaveImageFailTip);
		dest.writeString(mOpenCameraFailTip);
	}


	/**
	 * Keys are the field names, so the result can be read back by JsonStrToBean. JSONObject.put
	 * with a null value removes the key rather than storing it, so a null field is simply absent
	 * from the output. After a round trip it becomes an empty string, not null.
	 */
	public String toJsonStr() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mASButtonTitleCamera", mASButtonTitleCamera);
			jsonObject.put("mASButtonTitleLibrary", mASButtonTitleLibrary);
			jsonObject.put("mFloatAlertTittle1", mFloatAlertTittle1);
			jsonObject.put("mFloatAlertTittle2", mFloatAlertTittle2);
			jsonObject.put("mFloatAlertCancel", mFloatAlertCancel);
			jsonObject.put("mFloatAlertOk", mFloatAlertOk);
			jsonObject.put("mFloatClose", mFloatClose);
			jsonObject.put("mSaveImageTittle", mSaveImageTittle);
			jsonObject.put("mSaveImageCancel", mSaveImageCancel);
			jsonObject.put("mSaveImageOk", mSaveImageOk);
			jsonObject.put("mSetCameraPermissionInAppTip", mSetCameraPermissionInAppTip);
			jsonObject.put("mCameraPermissionInAppTip", mCameraPermissionInAppTip);
			jsonObject.put("mRecordPermissionInAppTip", mRecordPermissionInAppTip);
			jsonObject.put("mStoragePermissionInAppTip", mStoragePermissionInAppTip);
			jsonObject.put("mNeedCameraPermission", mNeedCameraPermission);
			jsonObject.put("mNeedStoragePermission", mNeedStoragePermission);
			jsonObject.put("mNeedRecordPermission", mNeedRecordPermission);
			jsonObject.put("mSetRecordPermissionInAppTip", mSetRecordPermissionInAppTip);
			jsonObject.put("mSetStoragePermissionInAppTip", mSetStoragePermissionInAppTip);
			jsonObject.put("mSaveImageSuccessTip", mSaveImageSuccessTip);
			jsonObject.put("mSaveImageFailTip", mSaveImageFailTip);
			jsonObject.put("mOpenCameraFailTip", mOpenCameraFailTip);
		} catch (JSONException e) {
			// The checked JSONException is rethrown unchecked, so callers do not need a try block.
			throw new RuntimeException(e);
		}
		return jsonObject.toString();
	}

	/**
	 * Parses str and copies each key into the field of the same name. Text that is not a JSON
	 * object makes the JSONObject constructor throw, and that is rethrown as a RuntimeException.
	 * optString never throws: a missing key gives an empty string, and a non-string value gives
	 * its text form. For example, {"mFloatAlertOk":"OK"} yields mFloatAlertOk equal to "OK" and
	 * every other field equal to "".
	 */
	public static I18nInfo JsonStrToBean(String str) {
		I18nInfo i18nInfo = new I18nInfo();
		try {
			JSONObject jsonObject = new JSONObject(str);
			i18nInfo.mASButtonTitleCamera = jsonObject.optString("mASButtonTitleCamera");
			i18nInfo.mASButtonTitleLibrary = jsonObject.optString("mASButtonTitleLibrary");
			i18nInfo.mFloatAlertTittle1 = jsonObject.optString("mFloatAlertTittle1");
			i18nInfo.mFloatAlertTittle2 = jsonObject.optString("mFloatAlertTittle2");
			i18nInfo.mFloatAlertCancel = jsonObject.optString("mFloatAlertCancel");
			i18nInfo.mFloatAlertOk = jsonObject.optString("mFloatAlertOk");
			i18nInfo.mFloatClose = jsonObject.optString("mFloatClose");
			i18nInfo.mSaveImageTittle = jsonObject.optString("mSaveImageTittle");
			i18nInfo.mSaveImageCancel = jsonObject.optString("mSaveImageCancel");
			i18nInfo.mSaveImageOk = jsonObject.optString("mSaveImageOk");
			i18nInfo.mSetCameraPermissionInAppTip = jsonObject.optString("mSetCameraPermissionInAppTip");
			i18nInfo.mCameraPermissionInAppTip = jsonObject.optString("mCameraPermissionInAppTip");
			i18nInfo.mRecordPermissionInAppTip = jsonObject.optString("mRecordPermissionInAppTip");
			i18nInfo.mStoragePermissionInAppTip = jsonObject.optString("mStoragePermissionInAppTip");
			i18nInfo.mNeedCameraPermission = jsonObject.optString("mNeedCameraPermission");
			i18nInfo.mNeedStoragePermission = jsonObject.optString("mNeedStoragePermission");
			i18nInfo.mNeedRecordPermission = jsonObject.optString("mNeedRecordPermission");
			i18nInfo.mSetRecordPermissionInAppTip = jsonObject.optString("mSetRecordPermissionInAppTip");
			i18nInfo.mSetStoragePermissionInAppTip = jsonObject.optString("mSetStoragePermissionInAppTip");
			i18nInfo.mSaveImageSuccessTip = jsonObject.optString("mSaveImageSuccessTip");
			i18nInfo.mSaveImageFailTip = jsonObject.optString("mSaveImageFailTip");
			i18nInfo.mOpenCameraFailTip = jsonObject.optString("mOpenCameraFailTip");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return i18nInfo;
	}

	/**
	 * Android calls createFromParcel to rebuild an instance through the protected Parcel
	 * constructor, and calls newArray when it needs a typed array of this class.
	 */
	public static final Creator<I18nInfo> CREATOR = new Creator<I18nInfo>() {
		@Override
		public I18nInfo createFromParcel(Parcel in) {
			return new I18nInfo(in);
		}

		@Override
		public I18nInfo[] newArray(int size) {
			return new I18nInfo[size];
		}
	};
}
