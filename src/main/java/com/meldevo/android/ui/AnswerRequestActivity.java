package com.meldevo.android.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.ReceivedQuestionsContainer;
import com.meldevo.android.asyncTasks.SendAnswerAsyncTask;
import com.meldevo.android.persistence.ReceivedQuestionData;

/**
 * Opened from the new-question notification. Shows the pushed questions still pending, one at a
 * time, beginning with the one in "asked_question_id", and sends the answer to each. A question
 * stays pending until its answer is sent; the activity closes when none is left.
 */
public class AnswerRequestActivity extends AppActivity implements ViewUpdater {
	private ViewAnswerRequest mAnswerRequestView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_request);

		ViewGroup container = (ViewGroup) findViewById(R.id.mainLayoutView);
		mAnswerRequestView = new ViewAnswerRequest(container);
		container.addView(mAnswerRequestView.getView());
		mAnswerRequestView.setListener(new ViewAnswerRequest.Listener() {
			public void submitAnswer(int poll_id, GlobalData.AnswerType answer) {
				setActivityAsyncTask(new SendAnswerAsyncTask(AnswerRequestActivity.this, AnswerRequestActivity.this, poll_id));
				getActivityAsyncTask().execute(answer);
			}
		});

		// When that question has expired meanwhile, the newest pending one is shown instead.
		showQuestion(getIntent().getIntExtra("asked_question_id", -1));
	}

	/**
	 * SendAnswerAsyncTask calls this once the answer was sent and its question removed.
	 */
	@Override
	public void updateView(Object data) {
		showQuestion(-1);
	}

	/**
	 * An id that is not pending means the newest pending question, if any.
	 */
	private void showQuestion(int asked_question_id) {
		ReceivedQuestionData question = ReceivedQuestionsContainer.getInstance().get(asked_question_id);
		if (question == null) {
			finish();
		} else {
			mAnswerRequestView.setData(question);
		}
	}
}
