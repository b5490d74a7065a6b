package com.syrario.market;

/** A billing outcome: Google Play's response code (0 is success; negative ones are the helper's) and a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	/**
	 * Only 0 is success. Every other code, positive or negative, is a failure.
	 */
	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mMessage + " (response " + mResponse + ")";
	}
}
