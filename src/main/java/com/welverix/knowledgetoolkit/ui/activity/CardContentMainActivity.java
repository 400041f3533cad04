/*
 * Shows a card's contents in a list, or, when started with TEST set to 1, runs a test over the
 * current title's questions one at a time and tallies a Result. In test mode setup loads the
 * question at qId and appends both it and an unmarked answer sheet to result; the next button
 * scores that pair through updateResult, advances qId and calls setup again, while the result
 * button scores and then builds the summary in showResult. In card mode the options menu adds
 * study content or a question to the card, or imports content files, and each edit is written back
 * through CardMainActivity.storeTitle. Import runs from a permission check to SelectFileActivity,
 * then to onActivityResult and an ImportCardContentThreadTask. The card, adapter, result, qId and
 * the title held statically by CardMainActivity are the state these steps share.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.ImportCardContentTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.Option;
import com.welverix.knowledgetoolkit.model.Options;
import com.welverix.knowledgetoolkit.model.Question;
import com.welverix.knowledgetoolkit.model.Result;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.task.ImportCardContentThreadTask;
import com.welverix.knowledgetoolkit.ui.adapter.CardContentRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CardContentMainActivity extends BaseActivity implements IShare, View.OnClickListener {

	/**
	 * Points at card_content_list in card mode and at card_content_list_test in test mode; setup
	 * and showResult each set a new adapter on it.
	 */
	RecyclerView recyclerView;
	CardContentRecyclerViewAdapter adapter;
	
	/**
	 * Assigned only by card-mode setup, so it stays null throughout test mode.
	 */
	Card card;
	int cardId;
	public static final String type = "Card content";
	public static final String parentType = "Card";
	public static final String fileExtension = "cclac";
	public static final String filePrefix = "Card_Content_";
	/**
	 * Number of children a card may hold before adding or importing needs the premium SKU; with 20
	 * children and no purchase, each add or import action shows a toast and returns.
	 */
	public static final int limit = 20;

	AppCompatActivity currentActivity = null;
	private ActionBar ab;
    
    private boolean share;
    /**
     * Export target kept while write permission is pending; the WRITE_PERMISSION_REQUEST_CODE
     * callback uses it once and then clears it.
     */
    private File dFile;

	private CardContent cardContentToExport;
	
	/**
	 * Summary text built by showResult and shared through AlertActivity.share when result_share is
	 * clicked.
	 */
	String resultToShare = "";
	private Result result = new Result();
	/**
	 * Value of the TEST extra; only 1 selects test mode.
	 */
	private int typeTest = -1;
	/**
	 * Zero-based index of the current question; it also indexes result's question and answer
	 * lists, which setup grows by one entry each per question.
	 */
	private int qId = -1;
	/**
	 * Total question count; when qId equals qCount - 1 the next button is hidden.
	 */
	private int qCount = 0;
	private boolean test = false;
	TextView testTitle;
	boolean alertType = false;
	
	boolean showingResult = false;
	private LinearLayout controlParent;
	
	@Override
	public boolean isShare() {
		return share;
	}
	@Override
	public void setShare(boolean share) {
		this.share = share;
	}
	
	public AppCompatActivity getCurrentActivity() {
		return currentActivity;
	}
	public void setCurrentActivity(AppCompatActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public CardContent getCardContentToExport() {
		return cardContentToExport;
	}
	public void setCardContentToExport(CardContent cardContentToExport) {
		this.cardContentToExport = cardContentToExport;
	}
	public RecyclerView getRecyclerView() {
		return recyclerView;
	}
	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}
	public File getdFile() {
		return dFile;
	}
	public void setdFile(File dFile) {
		this.dFile = dFile;
	}
	public CardContentRecyclerViewAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(CardContentRecyclerViewAdapter adapter) {
		this.adapter = adapter;
	}
	public int getCardId() {
		return cardId;
	}
	public void setCardId(int cardId) {
		this.cardId = cardId;
	}
	public int getqId() {
		return qId;
	}
	public void setqId(int qId) {
		this.qId = qId;
	}
	public Result getResult() {
		return result;
	}
	public void setResult(Result result) {
		this.result = result;
	}
	public boolean isAlertType() {
		return alertType;
	}
	public void setAlertType(boolean alertType) {
		this.alertType = alertType;
	}
	public boolean isShowingResult() {
		return showingResult;
	}
	public void setShowingResult(boolean showingResult) {
		this.showingResult = showingResult;
	}
	public boolean getHasMoreThanOneAnswer() {
		return hasMoreThanOneAnswer;
	}
	public void setHasMoreThanOneAnswer(boolean hasMoreThanOneAnswer) {
		this.hasMoreThanOneAnswer = hasMoreThanOneAnswer;
	}
	/**
	 * Set in setup from the current question's Options.
	 */
	boolean hasMoreThanOneAnswer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses of type AlertActivity stop after the base setup, so none of the layout,
		// toolbar or extras below apply to them.
		if(this instanceof AlertActivity) {
    		return;  
    	}
    	currentActivity = this;
    	
        setContentView(R.layout.card_content_activity_main);
		Toolbar toolbar = findViewById(R.id.cardcontenttoolbar);
		setSupportActionBar(toolbar);
		invalidateOptionsMenu();
		ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.app_name);			

        // Bundle.getInt yields 0 for a missing key, so an intent without TEST opens card mode and
        // one without QUESTION_INDEX starts at the first question.
        typeTest = getIntent().getExtras().getInt("TEST");
        qId = getIntent().getExtras().getInt("QUESTION_INDEX");
        qCount = getIntent().getExtras().getInt("QUESTION_COUNT");
        // showResult compares this total with the correct count to decide on the congratulations
        // line.
        result.setTotalQuestions(qCount);
        cardId = getIntent().getExtras().getInt("CARD_ID");
        controlParent = findViewById(R.id.control_parent);
        // setup relies on ab and controlParent, so it must run after they are assigned above.
        setup();
	}

	/**
	 * Rebuilds the list for the current mode; in test mode it runs once per question, each run
	 * appending one question and one answer sheet to result.
	 */
	public void setup() {
		 try {
			 if(typeTest == 1) {
				 test = true;
				 // Start time is set only on the first question; showResult measures the elapsed
				 // time from it.
				 if(qId == 0) {
					 result.setStartTime(new Date());
				 }
				 ab.setSubtitle("Test(" + CardMainActivity.getTitleLocal().getName() + ")");				 
				 controlParent.setVisibility(View.VISIBLE);
				 Button nextButton = findViewById(R.id.next);
				 // For example, with qCount 5 and qId 4 this is the last question, so only the
				 // result button remains.
				 if((qCount-1) == qId) {
					 nextButton.setVisibility(View.GONE);
				 }
				 Button resultButton = findViewById(R.id.result);
				 nextButton.setOnClickListener(this);
				 resultButton.setOnClickListener(this);
				 testTitle = findViewById(R.id.test_title);
				 testTitle.setVisibility(View.VISIBLE);
				 testTitle.setText((qId+1) + " of " + qCount);
			 }  else {
				 test = false;
				 // In card mode cardId indexes the title's children to find the card to show.
				 card = (Card) CardMainActivity.getTitleLocal().getChildren().get(cardId);
				 ab.setSubtitle("Card contents(" + card.getName() + ")");
				 controlParent.setVisibility(View.GONE);
			 }
	    	if(test) {
	    		ArrayList<InfoBase> list = new ArrayList<InfoBase>();
	    		// Fills list with the question at qId; the cast below expects it at index 0.
	    		CardMainActivity.getTitleLocal().getQuestion(list, qId);
				adapter = new CardContentRecyclerViewAdapter(this, list);
				findViewById(R.id.card_content_list_parent).setVisibility(View.VISIBLE);				
				recyclerView = findViewById(R.id.card_content_list_test);
				recyclerView.setLayoutManager(new LinearLayoutManager(this));
				
				findViewById(R.id.card_content_list).setVisibility(View.GONE);
				
				Question q = (Question) list.get(0);
				// A question's children are ordered question text, Options, answer reference, as
				// built by action_add_card_check_content, so index 1 holds the options.
				Options options = (Options) q.getChildren().get(1);
				hasMoreThanOneAnswer = options.hasMoreThanOneAnswer();
				// Added in step with the answer sheet below so updateResult can pair them by qId.
				result.getQuestions().add(q);
				
				// Answer sheet: a copy of the question with no correct options and no answer reference
				Question answerSheet = new Question(q.getParent());
				// The sheet takes q's common JSON, then every option on it is unmarked and child
				// 2, the answer reference, is removed; if this fails the sheet is still added to
				// answers.
				try {
					answerSheet.setCommonJson(q.getCommonJson());
					for(InfoBase ib : answerSheet.getChildren().get(1).getChildren()) {
						Option option = (Option) ib;
						option.setCorrectAnswer(false);
					}
					answerSheet.getChildren().remove(2);
				} catch(Exception e) {
					e.printStackTrace();
				}
				result.getAnswers().add(answerSheet);
				
				// The user marks options on this sheet, which updateResult later checks against q.
				getAdapter().getmData().add(answerSheet);
	    	} else {
		    	ArrayList<InfoBase> children = card.getChildren();
		    	adapter = new CardContentRecyclerViewAdapter(this, children);
				recyclerView = findViewById(R.id.card_content_list);
		        recyclerView.setLayoutManager(new LinearLayoutManager(this));
				getAdapter().getmData().addAll(children);
		    }
			
		    recyclerView.setAdapter(adapter);
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	}

	public boolean isTest() {
		return test;
	}
	public void setTest(boolean test) {
		this.test = test;
	}
	/**
	 * Both buttons score the current question before anything else, because updateResult reads
	 * index qId and next increments it right after.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.next : {
				updateResult();
				qId++;
				setup();
				break;
			}
			case R.id.result : {
				updateResult();
				showResult();
				break;
			}
			case R.id.result_share : {
				AlertActivity.share(resultToShare, this);
				break;
			}
			}
			} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Converting through Float.toString rounds the printed digits half up; for example 200F/3
	 * gives 66.666664, which becomes 66.67.
	 */
	public static float round(float d, int decimal) {
		BigDecimal bd = new BigDecimal(Float.toString(d)).setScale(decimal, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}
	/**
	 * Shows the summary panel, builds the share text line by line, and replaces the list with the
	 * attended questions for review.
	 */
	public void showResult() {
		try {
			StringBuffer stringBuffer = new StringBuffer();
			showingResult = true;
			LinearLayout resultLayout = findViewById(R.id.result_parent);
			resultLayout.setVisibility(View.VISIBLE);
			if(testTitle != null) {
				testTitle.setVisibility(View.GONE);
			}
			ImageButton resultShare = findViewById(R.id.result_share);
			resultShare.setOnClickListener(this);
			TextView congratulations = findViewById(R.id.result_congratulations);
			
			// Compares against QUESTION_COUNT rather than the attended count, so ending early with
			// 3 of 5 answered and all correct shows no congratulations.
			if(result.getTotalQuestions() == result.getTotalCorrectAnswers()) {
				congratulations.setVisibility(View.VISIBLE);
				stringBuffer.append(congratulations.getText().toString() + "\n");
			} else {
				congratulations.setVisibility(View.GONE);
			}
			
			// Percent of attended questions, e.g. 2 correct of 3 attended gives 66.67; the result
			// click runs updateResult first, so attended is at least 1.
			float percentage = round(result.getTotalCorrectAnswers()*100F/result.getTotalQuestionsAttended(), 2);
			TextView score = findViewById(R.id.result_score);
			String scoreStr = "Your score is " + percentage + "%" +
					" (" + result.getTotalCorrectAnswers() + " of " + result.getTotalQuestionsAttended() + ")";
			score.setText(scoreStr);
			stringBuffer.append(scoreStr + "\n");
			
			Date end = new Date();
			TextView time = findViewById(R.id.result_time);
			// Elapsed milliseconds since the start time set on the first question.
			String timeTaken = FileUtil.readableDuration(end.getTime() - result.getStartTime().getTime());
			stringBuffer.append(timeTaken + "\n");
			time.setText(timeTaken);
			
			TextView startAndEndTime = findViewById(R.id.end_time);
			String endTime = new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(end);
			startAndEndTime.setText(endTime);
			stringBuffer.append(endTime + "\n");
			
			// The review lists the original questions from result, not the answer sheets; with 3
			// attended, subList(0, 3) adds the first three.
			adapter = new CardContentRecyclerViewAdapter(this, result.getQuestions());
			recyclerView.setAdapter(adapter);
			
			getAdapter().getmData().addAll(result.getQuestions().subList(0, result.getTotalQuestionsAttended()));
			getAdapter().notifyDataSetChanged();
			
			Button resultButton = findViewById(R.id.result);
			resultButton.setVisibility(View.GONE);
			Button nextButton = findViewById(R.id.next);
			if(nextButton != null) {
				nextButton.setVisibility(View.GONE);				
			}
			TextView topicAndTitle = findViewById(R.id.topic_and_title);
			// Title name followed by the name of its parent.
			String topic = CardMainActivity.getTitleLocal().getName() + " - " + CardMainActivity.getTitleLocal().getParent().getName();
			topicAndTitle.setText(topic);
			stringBuffer.append(topic + "\n");
			resultToShare = stringBuffer.toString();
			// Both the list and its outer ScrollView go back to the top so the summary is visible.
			getRecyclerView().scrollToPosition(0);
			ScrollView parent = findViewById(R.id.card_content_list_parent);
			if(parent != null) {
				parent.scrollTo(0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Counts one more attended question, then checks the answer sheet at qId against the question
	 * at qId through isCorrect.
	 */
	public void updateResult() {
		try {
			result.setTotalQuestionsAttended(result.getTotalQuestionsAttended() + 1);
			if(((Question)result.getQuestions().get(qId)).isCorrect(((Question)result.getAnswers().get(qId)))) {
				result.setTotalCorrectAnswers(result.getTotalCorrectAnswers() + 1);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Refreshes the list rows before the base class updates the rest of the screen.
	 */
	@Override
	public void updateUi() {
		try {
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
			super.updateUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The card content menu is inflated only in card mode, so a test shows none of the add
			// or import actions.
			if(!test) {
				getMenuInflater().inflate(R.menu.card_content_menu_main, menu);
			}
			super.onCreateOptionsMenu(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled before the card is locked below, since card is null in test mode; it calls the
		// inherited back handler, not this class's up navigation.
		if(test && item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		// The returns inside the switch still pass through the finally block, which turns the wait
		// screen off.
		setWaitScreen(true);
		boolean ret = true;
		
		// Holds the card's monitor while its children change and the title is stored.
		synchronized(card) {
			try {
				int id = item.getItemId();
				Title title = (Title) card.getParent();
				switch(id) {
				case R.id.action_add_card_study_content: {
					// Each add or import action first refuses a title whose SKU item is not
					// editable, then refuses once the card is at the limit without premium.
					if(title.getSkuItem() != null && !title.getSkuItem().isEditable()) {
						Toast.makeText(this, "Editing this Card is not allowed", Toast.LENGTH_LONG).show();
						return true;						
					}
					if(card.getChildren().size() >= limit && !getPremiumSku().isPurchased()) {
            			Toast.makeText(this, "To add more Card contents, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
						return true;
	    			}
					KnowledgeContent knowledgeContent = new KnowledgeContent(card); 
					// Current time in milliseconds serves as the new content's uid.
					knowledgeContent.setUid(new Date().getTime());
					card.getChildren().add(knowledgeContent);
					adapter.getmData().add(knowledgeContent);
					for(int i=0;i<getAdapter().getmData().size();i++) {
						getAdapter().notifyItemChanged(i, new Integer(1));
					}
					CardMainActivity.storeTitle(title.getFilePath(), title, this);
					getRecyclerView().scrollToPosition(getAdapter().getmData().size()-1);						
					getAdapter().notifyDataSetChanged();
					return true;
				}
				case R.id.action_add_card_check_content : {
					if(title.getSkuItem() != null && !title.getSkuItem().isEditable()) {
						Toast.makeText(this, "Editing this Card is not allowed", Toast.LENGTH_LONG).show();
						return true;						
					}
					if(card.getChildren().size() >= limit && !getPremiumSku().isPurchased()) {
	    				Toast.makeText(this, "To add more Card contents, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
						return true;
	    			}
					// Builds a question with text, two empty options and an answer reference in
					// that order, the layout setup relies on when it reads child 1 and removes
					// child 2.
					Question question = new Question(card);
					question.setUid(new Date().getTime());

					CardContent knowledgeContent = new KnowledgeContent(question); 
					knowledgeContent.setName("Question");
					
					Options options = new Options(question);
					options.setName("Options");
					
					Option option = new Option(options);
					options.getChildren().add(option);
					
					option = new Option(options);
					options.getChildren().add(option);
					
					CardContent answerReference = new KnowledgeContent(question);
					answerReference.setName("Answer Reference");
					
					question.getChildren().add(knowledgeContent);
					question.getChildren().add(options);
					question.getChildren().add(answerReference);
					
					card.getChildren().add(question);
					adapter.getmData().add(question);
					for(int i=0;i<getAdapter().getmData().size();i++) {
						getAdapter().notifyItemChanged(i, new Integer(1));
					}
					CardMainActivity.storeTitle(title.getFilePath(), title, this);
					getRecyclerView().scrollToPosition(getAdapter().getmData().size()-1);						
					return true;
				}
				case R.id.action_import_card_content : {
					if(title.getSkuItem() != null && !title.getSkuItem().isEditable()) {
						Toast.makeText(this, "Editing this Card is not allowed", Toast.LENGTH_LONG).show();
						return true;						
					}
					if(card.getChildren().size() >= limit && !getPremiumSku().isPurchased()) {
            			Toast.makeText(this, "To add more Card content, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
            			return true;
	    			}
			    	// Import starts here only when this returns false; otherwise a grant reported
			    	// under READ_PERMISSION_REQUEST_CODE starts it from
			    	// onRequestPermissionsResult.
			    	if(!FileUtil.requestWritePermissionNew(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						startImport();
					}
					return true;
				}
				// The cases that break instead of returning yield ret, still true unless the
				// default case changed it.
				case R.id.action_upgrade_to_premium : {
					onBuyButtonClicked(getPremiumSku());
					break;
				}
				case android.R.id.home: {
					super.onBackPressed();
					break;
				}
				default: ret = super.onOptionsItemSelected(item);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				setWaitScreen(false);
			}
		}
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch(requestCode){
			case DBHelper.READ_PERMISSION_REQUEST_CODE:
				// A cancelled request gives empty grantResults, which is treated the same as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startImport();
				} else {
					Toast.makeText(this, "Import Card content from external storage is denied", Toast.LENGTH_LONG).show();
				}
				return;
			case DBHelper.WRITE_PERMISSION_REQUEST_CODE:
				// If request is cancelled, the result arrays are empty.
				if(dFile != null) {
					try {
						if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
							FileUtil.exportObject(this, cardContentToExport, dFile, type);
						} else {
							Toast.makeText(this,"Export " + type + " to external storage is denied", Toast.LENGTH_SHORT).show();
						}
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						dFile = null;
					}
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent data) {
		try {
			// Reads the card's parent first, so every request code here expects card mode, where
			// card is set.
			Title title = (Title) card.getParent();
			switch (requestCode) {
			// Request 1 writes cardContentToExport to the URI the user picked.
			case 1: {
				Uri exportUri = FileUtil.onActivityResult(requestCode, resultCode, data, this);
				FileUtil.writeData(exportUri, cardContentToExport, this, "cardContent");
				break;
			}
			case 2: {
	            Uri uri = FileUtil.onActivityResult(requestCode, resultCode, data, this);
	            // Reading into the card happens only on KitKat or later.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            	FileUtil.readData(uri, this, card);
	            }
	            break;
	        }
			case DBHelper.IMPORT: {
	    		// SelectFileActivity returns a bare file name; null or empty means nothing was
	    		// picked.
	    		if(data.getExtras().getString("file_name") == null 
	    				|| data.getExtras().getString("file_name").equals("")) {
	    			return;
	    		}
	    		// The full path joins the export storage directory with the chosen name, and the
	    		// import task receives this card as its target.
	    		String file = DeviceUtil.getExportStorageDir().getAbsoluteFile() + File.separator + data.getExtras().getString("file_name"); 
	    		ImportCardContentTaskObject taskObject = new ImportCardContentTaskObject();
	    		taskObject.setActivity(this);
	    		taskObject.setFileName(file);
	    		taskObject.setCardContentMainActivity(this);
				taskObject.setObject(card);
	    		ImportCardContentThreadTask importCardContentThreadTask = new ImportCardContentThreadTask(taskObject);
				importCardContentThreadTask.execute(taskObject);
	    		break;
	    	}
			case 600: {
				// Returned after editing one content item: the title is stored and only the row at
				// TYPE_CARD_CONTENT is refreshed.
				if(data != null && data.getExtras() != null && data.getExtras().getString("card_content_name") != null) {
					CardMainActivity.storeTitle(title.getFilePath(), title, this);
					adapter.notifyItemChanged(data.getExtras().getInt("TYPE_CARD_CONTENT"));			
					Toast.makeText(getApplicationContext(), 
							"Updated Card content " + data.getExtras().getString("card_content_name"),
			                Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
	            super.onActivityResult(requestCode, resultCode, data);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Opens the file picker only when the export directory exists and holds at least one file with
     * the cclac extension; the picked file comes back under DBHelper.IMPORT.
     */
    public void startImport() {	     
		Intent intent =  new Intent(this, SelectFileActivity.class);
		intent.putExtra("file_extension", fileExtension);
		File downloadDir = DeviceUtil.getExportStorageDir();
		if(downloadDir == null) {
			Toast.makeText(this, "External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
			return;
		}
		String[] files = FileUtil.finder(downloadDir.getAbsolutePath(), fileExtension);
		if(files == null || files.length == 0) {			
			Toast.makeText(this, "No " + type + " files found in download folder " + downloadDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra("file_name", downloadDir.getAbsolutePath());
		startActivityForResult(intent, DBHelper.IMPORT);
    }
    /**
     * Back navigates up to the parent activity through NavUtils instead of just finishing this
     * one.
     */
    @Override
	public void onBackPressed() {
    	try {
			NavUtils.navigateUpFromSameTask(this);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
}
