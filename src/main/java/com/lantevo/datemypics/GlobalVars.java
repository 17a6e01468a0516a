/*
 * Keeps app-wide state in public static fields that any screen can read or write, either directly
 * or through the paired getters and setters, which only store or return the field. Values last as
 * long as the process; unset object fields read as null and numbers as 0.
 */
package com.lantevo.datemypics;

public class GlobalVars {

	public static String turn;
	public static String receivedPicture;
	/**
	 * The device's own position is kept as doubles, while a received sender's position is kept as
	 * strings.
	 */
	public static double latitude;
	public static double longitude;
	public static String receivedUserid;
	public static String receivedLatitude;
	public static String receivedLongitude;
	public static byte[] receivedPhoto;
	public static Boolean takePhoto;
	public static int adv_freq;
	public static String id_reply;


	/**
	 * Base URL ends with a slash, since callers append paths such as "messages/" and
	 * "photos/report_abuse". The system property server.url points the app at another server.
	 */
	public static String getUrl(){
		return System.getProperty("server.url", "https://app-server.example/");
	}


	/**
	 * Returns null until setTakePhoto is called, since the field is a Boolean object.
	 */
	public static Boolean takePhoto(){
		return takePhoto;
	}

	public static void setTakePhoto(Boolean value){
		takePhoto = value;	
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes the shared photo.
	 */
	public static byte[] receivedPhoto(){
		return receivedPhoto;
	}

	public static void setReceivedPhoto(byte[] value){
		receivedPhoto = value;	
	}

	public static String receivedLongitude(){
		return receivedLongitude;
	}

	public static void setReceivedLongitude(String value){
		receivedLongitude = value;	
	}

	public static String receivedLatitude(){
		return receivedLatitude;
	}

	public static void setReceivedLatitude(String value){
		receivedLatitude = value;	
	}




	public static String receivedUserid(){
		return receivedUserid;
	}

	public static void setReceivedUserid(String value){
		receivedUserid = value;	
	}

	public static void setLatitude(double value){
		latitude = value;	
	}

	public static double getLatitude(){
		return latitude;
	}

	public static void setLongitude(double value){
		longitude = value;	
	}

	public static double getLongitude(){
		return longitude;
	}

	public static void setReceivedPicture(String value){
		receivedPicture = value;
	}

	public static String getReceivedPicture(){
		return receivedPicture;
	}

	public static String getReplyId(){
		return id_reply;
	}
	
	public static void setReplyId(String id){
		id_reply = id;
	}
	public static String getTurn(){
		return turn;
	}

	public static void setTurn(String value){
		turn = value;
	}
	
	public static int getAdvFreq(){
		return adv_freq;
	}

	public static void setAdvFreq(int freq){
		adv_freq=freq;
	}
}
