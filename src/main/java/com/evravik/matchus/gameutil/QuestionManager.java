/*
 * Picks questions at random from an asset text file that holds one question per line, and fills a
 * view's question text and answer buttons. The constructor counts the file's lines.
 * GenerateRandomId draws a 1-based line number from a pool of ids not yet shown, and refills the
 * pool with 1..wordCount once it is empty. ShowQuestionById then reads that line, fills the
 * widgets and removes the id from the pool, so an id repeats only after the pool has been emptied
 * and refilled.
 */
package com.evravik.matchus.gameutil;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evravik.matchus.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class QuestionManager {
	private String filename;
	private Context ctx;
	private Random _randomGen;
	/**
	 * Pool of question ids (1-based line numbers) not yet shown; GenerateRandomId reads from it
	 * and ShowQuestionById removes from it.
	 */
	private ArrayList<Integer> _randomList;
	private int wordCount = 10;
	
	/**
	 * Constructor of <code>QuestionManager</code> class.
	 * @param ctx	The context of activity that uses this class.
	 * @param filename	The filename of questions file.	
	 * */
	public QuestionManager(Context ctx, String filename){
		this.ctx = ctx;
		this.filename = filename;
		_randomGen = new Random();
		_randomList = new ArrayList<Integer>();
		// Must run before the first GenerateRandomId call, because the pool is filled from
		// wordCount.
		wordCount = GetWordCount();
		Log.i("WordCount", Integer.toString(wordCount));
	}
    
	/**
	 * This method gets the number of the questions to generate random question. 
	 * @return	Returns number of the questions.	
	 * */
	public int GetWordCount(){
		InputStream in;
		int _wordCount = 0;
		try {
			in = ctx.getAssets().open(this.filename);
			if (in != null) {
				InputStreamReader input = new InputStreamReader(in, "UTF-8");
				BufferedReader buffreader = new BufferedReader(input);

				String line;
				while (( line = buffreader.readLine()) != null) {
					_wordCount++;
				}
				buffreader.close();
				
				return _wordCount;
			}
		}
		catch (Exception e) { }		
		
		// Reached when opening or reading fails; the exception is swallowed, so the result is the
		// number of lines counted so far, or 0 if the open failed.
		return _wordCount;
	}
	
	/**
	 * This method generates random number to show random question.
	 * @return	An integer random number.	
	 * */
	public int GenerateRandomId(){
		// Refill the pool with ids 1..wordCount once every id has been removed by
		// ShowQuestionById.
		if(_randomList.size() == 0){
			for (int i=1; i <= wordCount; i++){
				_randomList.add(i);
			}
		}
		
		int questionId = 0;
		if(_randomList.size() == 1){
			questionId = _randomList.get(0);
		}
		else{
			// Example: pool [2, 5, 9] gives an index of 0..2, and index 1 returns id 5; the id
			// stays in the pool here, so two calls without ShowQuestionById can return the same
			// id.
			int questionIndex = _randomGen.nextInt(_randomList.size());
			questionId = _randomList.get(questionIndex);
		}
		return questionId;
	}
	

    /**
     * This method retrieves question from a file and shows it on the screen regarding its id.
     * It also removes shown questions ids from available list of questions.
	 * @param currView	The view containing the question and answer widgets.
	 * @param qid	Question id to show.
     * */
    public void ShowQuestionById(View currView, int qid){
    	InputStream in;
		try {
			in = ctx.getAssets().open(this.filename);
	    	if (in != null) {
				String[] lineComps = null;
				InputStreamReader input = new InputStreamReader(in, "UTF-8");
				BufferedReader buffreader = new BufferedReader(input);

				String line;
				boolean bFoundIt = false;
				// Starts at 1 to match the ids that GenerateRandomId produces.
				int lineNo = 1;
				while (( line = buffreader.readLine()) != null) {
					if(lineNo==qid){
						bFoundIt = true;
						// Line format: question*answer1*answer2[*answer3[*answer4]]
				        lineComps = line.split("\\*");
				        if(lineComps.length == 5){
					        TextView tv_question = (TextView)currView.findViewById(R.id.tv_question);
				            tv_question.setText(lineComps[0]);
				            Button btn_answer1 = (Button)currView.findViewById(R.id.btn_answer1);
				            btn_answer1.setText(lineComps[1]);
				            Button btn_answer2 = (Button)currView.findViewById(R.id.btn_answer2);
				            btn_answer2.setText(lineComps[2]);
				            Button btn_answer3 = (Button)currView.findViewById(R.id.btn_answer3);
				            btn_answer3.setText(lineComps[3]);
				            btn_answer3.setVisibility(View.VISIBLE);
				            Button btn_answer4 = (Button)currView.findViewById(R.id.btn_answer4);
				            btn_answer4.setText(lineComps[4]);
				            btn_answer4.setVisibility(View.VISIBLE);
				        }
				        else if(lineComps.length == 4){
					        TextView tv_question = (TextView)currView.findViewById(R.id.tv_question);
				            tv_question.setText(lineComps[0]);
				            Button btn_answer1 = (Button)currView.findViewById(R.id.btn_answer1);
				            btn_answer1.setText(lineComps[1]);
				            Button btn_answer2 = (Button)currView.findViewById(R.id.btn_answer2);
				            btn_answer2.setText(lineComps[2]);
				            Button btn_answer3 = (Button)currView.findViewById(R.id.btn_answer3);
				            btn_answer3.setText(lineComps[3]);
				            btn_answer3.setVisibility(View.VISIBLE);
				            Button btn_answer4 = (Button)currView.findViewById(R.id.btn_answer4);
				            // INVISIBLE rather than GONE keeps the hidden button's space in the
				            // layout.
				            btn_answer4.setVisibility(View.INVISIBLE);
				        }
				        else if(lineComps.length == 3){
					        TextView tv_question = (TextView)currView.findViewById(R.id.tv_question);
				            tv_question.setText(lineComps[0]);
				            Button btn_answer1 = (Button)currView.findViewById(R.id.btn_answer1);
				            btn_answer1.setText(lineComps[1]);
				            Button btn_answer2 = (Button)currView.findViewById(R.id.btn_answer2);
				            btn_answer2.setText(lineComps[2]);
				            Button btn_answer3 = (Button)currView.findViewById(R.id.btn_answer3);
				            btn_answer3.setVisibility(View.INVISIBLE);
				            Button btn_answer4 = (Button)currView.findViewById(R.id.btn_answer4);
				            btn_answer4.setVisibility(View.INVISIBLE);
				        }
				        // Stop reading once the matching line is handled; a line with another part
				        // count is still marked found but leaves the widgets unchanged.
				        break;
					}
					lineNo++;
				}
				buffreader.close();
				
				if(bFoundIt){
					// indexOf finds the position of the value qid and remove(int) drops that
					// position; this removal keeps a shown id from being drawn again until the
					// pool refills.
					_randomList.remove(_randomList.indexOf(qid));
				}
			}
		}
		catch (Exception e) { }		
    }
}
