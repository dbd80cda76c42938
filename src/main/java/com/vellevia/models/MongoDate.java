/*
 * Holds a seconds value and a microseconds value as strings, each defaulting to "0". They are
 * filled from a JSON object with "sec" and "usec" keys or set directly, and toString joins them
 * with a dot, e.g. "12.500".
 */
package com.vellevia.models;

import com.vellevia.android.base.tools.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class MongoDate implements Serializable {
	private static final long serialVersionUID = 2601849350919277036L;
	private String sec;
	private String usec;

	public MongoDate() {
		sec = "0";
		usec = "0";
	}

	/**
	 * Both keys are required: getString throws JSONException if either is missing, and sec has
	 * already been overwritten if only usec fails.
	 */
	public void from(final JSONObject json) throws JSONException {
		sec = json.getString("sec");
		usec = json.getString("usec");
	}
	
	public MongoDate(final JSONObject json) throws JSONException {
		this();
		from(json);
	}

	public MongoDate(String sec, String usec) {
		super();
		this.sec = sec;
		this.usec = usec;
	}

	public String getUsec() {
		return usec;
	}

	public void setUsec(String usec) {
		this.usec = usec;
	}

	public String getSec() {
		return sec;
	}

	public void setSec(String sec) {
		this.sec = sec;
	}

	@Override
	public String toString() {
		return sec + "." + usec;
	}

	public void print() {
		if (Logger.LOG) {
			Logger.Log(MongoDate.class, "print", "sec: ", sec, " usec: " + usec);
		}
	}
}
