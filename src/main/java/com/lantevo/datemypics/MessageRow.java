/*
 * Holds one message entry: a user id, a file name and a turn value, all strings. The constructor
 * takes them in that order, and the setters can replace each one later.
 */
package com.lantevo.datemypics;

public class MessageRow {
	private String id_user;
    private String filename;
	private String turn;
	
	 public MessageRow(String id_user, String filename, String turn) {
	        super();
	        this.id_user = id_user;
	        this.filename=filename;
	        this.turn=turn;
	    }
	 
	 public String getIdUser(){
		return id_user;
	 }
	 
	 public void setIdUser(String id_user){
		 this.id_user=id_user;
	 }

	 public String getFilename(){
		return filename;
	 }
	 
	 public void setFilename(String filename){
		 this.filename=filename;
	 }
	 
	 public String getTurn(){
			return turn;
		 }
	 
	 
	 public void setTurn(String t){
		 turn=t;
	 }
}
