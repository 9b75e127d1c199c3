/*
 * Builds the tagged strings sent during a game: each method puts a fixed tag, <M1:> to <M7:>,
 * before its payload, and the profile message joins name and image URL with <x>, writing "null"
 * for a missing value.
 */
package com.evravik.matchus.gameutil;

public class MessageGenerator {

	public String QuestionIdMessage(int question_id){
		return "<M1:>" + Integer.toString(question_id);
	}
	
	public String AnswerIdMessage(int answer_id){
		return "<M2:>" + Integer.toString(answer_id);
	}
	
	public String LevelResultMessage(){
		return "<M3:> ";
	}
		
	public String ChatMessage(String msg){
		return "<M4:>" + msg;
	}
	
	public String WhereStatusMessage(String msg){
		return "<M5:>" + msg;
	}
	
	public String TypingStatusMessage(){
		return "<M6:> ";
	}
	
	public String ProfileMessage(String profile_name, String profile_image_url){
		return "<M7:>" + (profile_name==null ? "null" : profile_name) + "<x>" + (profile_image_url==null ? "null" : profile_image_url);
	}
	
}
