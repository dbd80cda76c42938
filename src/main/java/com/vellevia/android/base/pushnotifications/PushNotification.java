package com.vellevia.android.base.pushnotifications;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Serializable so a notification can be stored or passed whole. The extras Bundle is transient, so
 * it is null after deserialization.
 */
public class PushNotification implements Serializable {
	
	/**
	 * Keep this value unchanged, or instances serialized earlier will fail to deserialize.
	 */
	private static final long serialVersionUID = 673401385877513684L;
	
	/**
	 * Type of undefined pinneta (notification)
	 */
	public static final int TYPE_OTHER = 0; 
	/**
	 * Type of incoming pinneta (notification)
	 */
	public static final int TYPE_INCOMING_VELLEVIA=1;
	/**
	 * Type of incoming comment (notification)
	 */
	public static final int TYPE_INCOMING_COMMENT=2;
	/**
	 * Type of new Friend joined (notification)
	 */
	public static final int TYPE_NEW_FRIEND_JOINED =3;
	/**
	 * Type of friend's birthday (notification)
	 */
	public static final int TYPE_BIRTHDAY=4;
	/**
	 * Type of notification: pinneta delivered
	 */
	public static final int TYPE_VELLEVIA_DELIVERED=5;
	
	/*
	 * Type to Name association	
	 */
	public static final String [] TYPE_NAMES=new String[6];
	static{
		// TYPE_NAMES is indexed by the TYPE_ constants, so a new type needs both a larger array
		// and a name here.
		TYPE_NAMES[TYPE_OTHER]="Other";
		TYPE_NAMES[TYPE_INCOMING_VELLEVIA]="Incoming Vellevia";
		TYPE_NAMES[TYPE_INCOMING_COMMENT]="Incoming Comment";
		TYPE_NAMES[TYPE_NEW_FRIEND_JOINED]="New Friend Joined";
		TYPE_NAMES[TYPE_BIRTHDAY]="Birthday";		
		TYPE_NAMES[TYPE_VELLEVIA_DELIVERED]="Vellevia Delivered";		
	}
	
	/**
	 * Integer.MIN_VALUE is the marker for no velleviaId. Compare against this constant, not 0.
	 */
	public static final int UNDEFINED_VELLEVIA_ID=Integer.MIN_VALUE;	
	
	final String title;
	final String photo; 
	final int type;
	final String payload;
	final boolean playSound;
	final String uri;
	final int velleviaId;
	final transient Bundle extras;
	
	public PushNotification(String title, String photo, String payload,
			boolean playSound, String uri, Bundle extras,int type,int velleviaId) {
		super();
		this.title = title;
		this.photo = photo;
		this.payload = payload;
		this.playSound = playSound;
		this.uri = uri;
		this.extras = extras;
		this.type=type;
		this.velleviaId=velleviaId;
	}	
	
	/**
	 * 
	 * @return the velleviaId
	 */
	public int getVelleviaId() {
		return velleviaId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTypeName(){
		// Any type at or past the end of TYPE_NAMES is reported as "Other".
		return TYPE_NAMES.length>type?TYPE_NAMES[type]:TYPE_NAMES[TYPE_OTHER];
	}
	
	public String getPayload() {
		return payload;
	}
	
	public boolean isPlaySound() {
		return playSound;
	}
	
	public String getUri() {
		return uri;
	}
	
	public Bundle getExtras() {
		return extras;
	}
	
	@Override
	public String toString() {
		// Returns only the payload, which may be null.
		return payload;
	}	
}
