/*
 * Holds one history list entry, with a contact's name, date, user id, picture value and turn, all
 * as strings. It is built from JSON, and its getters and setters read or replace each value.
 */
package com.lantevo.datemypics;

public class HistoryRow {
	private String id_user;
    private String name;
	private String date;
	private String turn;
	private String pic_edit;
	
	 /**
	  * Arguments come in the order name, date, id_user, pic_edit, turn, which differs from the
	  * field order, so callers must match it.
	  */
	 public HistoryRow(String name, String date, String id_user, String pic_edit, String turn) {
	        super();
	        this.id_user = id_user;
	        this.name=name;
	        this.date=date;
	        this.turn=turn;
	        this.pic_edit=pic_edit;
	    }
	 
	 public String getIdUser(){
		return id_user;
	 }
	 
	 public void setIdUser(String id_user){
		 this.id_user=id_user;
	 }

	 public String getName(){
		return name;
	 }
	 
	 public void setName(String name){
		 this.name=name;
	 }
	 
	 public String getDate(){
			return date;
		 }
	 
	 public void setDate(String date){
		 this.date=date;
	 }
	 
	 public String getPicEdit(){
			return pic_edit;
		 }
	 
	 public void setPicEdit(String pic_edit){
		 this.pic_edit=pic_edit;
	 }
	 
	 public String getTurn(){
			return turn;
		 }
	 
	 public void setTurn(String turn){
		 this.turn=turn;
	 }
}
