/*
 * Carries a web-service failure as a message, a status code and two flags, and can be passed
 * between Android components as a Parcelable. The status code holds either one of the HTTP error
 * values among the constants or one of the non-HTTP values such as STATUS_OK or
 * ERROR_PARSING_JSON.
 */
package com.pelvalix.webservice;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceException extends Exception implements Parcelable {

	// const
	public static final int ERROR_AUTHORIZATION = 403;
	public static final int ERROR_NOT_FOUND = 404;
	public static final int ERROR_DEVICE_LOCKED = 423;
	public static final int ERROR_DEMO_MODE_NOT_SUPPORTED = 425;
	public static final int ERROR_NOT_EXIST_CONNECTION = 457;
	public static final int ERROR_PASSWORD = 428;
	public static final int ERROR_SERVICE_UNAVAILABLE = 503;
	public static final int ERROR_INTERNAL_SERVER_ERROR = 500;
	public static final int ERROR_UNDEFINED = -1;
	public static final int ERROR_PASSWORD_NOT_MATCH = 1;
	public static final int STATUS_OK = 0;
	public static final int HTTP_STATUS_OK = 200;
	public static final int ERROR_PARSING_JSON = 10;


	private static final long serialVersionUID = 3128192069637494830L;
	private String msg = null;
	/**
	 * Constructors that take no code leave it at 200, not at STATUS_OK, which is 0.
	 */
	private int statusCode = HTTP_STATUS_OK;
	private boolean isExternal = false;
	/**
	 * Defaults to true and is written to the parcel along with the other fields; the cause is not.
	 */
	private boolean showMessage = true;

	public static final String P_SERVICE_EXCEPTION = "web_service_exception";
	public static final String EXCEPTION_PREFIX = "DTE_";

	public static final Parcelable.Creator<ServiceException> CREATOR = new Parcelable.Creator<ServiceException>() {
		public ServiceException createFromParcel(Parcel in) {
			return new ServiceException(in);
		}

		public ServiceException[] newArray(int size) {
			return new ServiceException[size];
		}
	};

	public interface OnServiceException {
		public void onException(ServiceException e);
	}

	/**
	 * Must read fields in the same order writeToParcel writes them: message, code, then the two
	 * flags as bytes.
	 */
	public ServiceException(Parcel out) {
		msg = out.readString();
		statusCode = out.readInt();
		isExternal = (out.readByte() == 1);
		showMessage = (out.readByte() == 1);
	}

	public ServiceException(String msg) {
		this.msg = msg;
	}

	public ServiceException(String msg, int statucCode, boolean isExternal) {
		this.msg = msg;
		this.statusCode = statucCode;
		this.isExternal = isExternal;

	}

	public ServiceException(String detailedMessage, Throwable cause) {
		super(detailedMessage, cause);
		this.msg = detailedMessage;
	}

	/**
	 * Returns the msg field, so constructors that do not pass the message to the superclass still
	 * report it.
	 */
	@Override
	public String getMessage() {
		return msg;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isExternal() {
		return isExternal;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(msg);
		dest.writeInt(statusCode);
		dest.writeByte((byte) (isExternal ? 1 : 0));
		dest.writeByte((byte) (showMessage ? 1 : 0));

	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

}
