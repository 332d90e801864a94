/*
 * Stand-in for the lock-pattern library's screen (no registry serves the library): a small
 * working replacement with the members this app calls. The user taps cells of a 3x3 grid in
 * order and confirms; a pattern is the tapped cells' row and column digits (0-2) in pairs, e.g.
 * "001122" for the diagonal.
 * - ACTION_CREATE_PATTERN: at least 4 cells, drawn twice alike, give RESULT_OK with EXTRA_PATTERN;
 *   with auto-save on (SecurityPrefs) the pattern is stored too.
 * - ACTION_COMPARE_PATTERN: against EXTRA_PATTERN, else the stored pattern; a match gives
 *   RESULT_OK, the fifth miss RESULT_CANCELED; both, and back, carry EXTRA_RETRY_COUNT.
 * - EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN adds a button that starts that intent and gives
 *   RESULT_FORGOT_PATTERN.
 * In stealth mode (DisplayPrefs) the tapped cells don't show. The "title" extra is the title.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class LockPatternActivity extends Activity {

	public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
	public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
	public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";
	public static final String EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN = LockPatternActivity.class.getName()
			+ ".intent_activity_forgot_pattern";
	public static final String EXTRA_RETRY_COUNT = LockPatternActivity.class.getName() + ".retry_count";
	public static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 2;

	private static final int MIN_CELLS = 4;
	private static final int MAX_RETRIES = 5;

	private final StringBuilder drawing = new StringBuilder();
	private final Button[] cells = new Button[9];
	private String firstDrawing;
	private int retryCount;
	private boolean stealthMode;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		stealthMode = DisplayPrefs.isStealthMode(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(this);
		message.setText(isCreating() ? "Draw an unlock pattern" : "Draw your pattern");
		root.addView(message);
		for (int row = 0; row < 3; row++) {
			LinearLayout rowLayout = newRow(root);
			for (int col = 0; col < 3; col++) {
				final String cell = "" + row + col;
				final Button button = addButton(rowLayout, "");
				cells[row * 3 + col] = button;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tapCell(cell, button);
					}
				});
			}
		}
		LinearLayout actions = newRow(root);
		addButton(actions, getString(android.R.string.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		addButton(actions, getString(android.R.string.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		final Intent forgotIntent = getIntent().getParcelableExtra(EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN);
		if (forgotIntent != null) {
			addButton(newRow(root), "Forgot pattern?").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(forgotIntent);
					setResult(RESULT_FORGOT_PATTERN);
					finish();
				}
			});
		}
		setContentView(root);
	}

	private LinearLayout newRow(LinearLayout parent) {
		LinearLayout row = new LinearLayout(this);
		parent.addView(row);
		return row;
	}

	private Button addButton(LinearLayout row, String text) {
		Button button = new Button(this);
		button.setText(text);
		row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private boolean isCreating() {
		return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
	}

	private void tapCell(String cell, Button button) {
		for (int i = 0; i < drawing.length(); i += 2) {
			if (drawing.substring(i, i + 2).equals(cell)) {
				return;
			}
		}
		drawing.append(cell);
		if (!stealthMode) {
			button.setText(String.valueOf(drawing.length() / 2));
		}
	}

	private void confirm() {
		String drawn = drawing.toString();
		drawing.setLength(0);
		for (Button cell : cells) {
			cell.setText("");
		}
		if (isCreating()) {
			if (firstDrawing == null) {
				if (drawn.length() < MIN_CELLS * 2) {
					message.setText("Connect at least " + MIN_CELLS + " cells");
				} else {
					firstDrawing = drawn;
					message.setText("Draw the pattern again to confirm");
				}
			} else if (firstDrawing.equals(drawn)) {
				char[] pattern = drawn.toCharArray();
				if (SecurityPrefs.isAutoSavePattern(this)) {
					SecurityPrefs.setPattern(this, pattern);
				}
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
				finish();
			} else {
				firstDrawing = null;
				message.setText("The patterns differ; draw a new one");
			}
		} else {
			char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
			if (expected == null) {
				expected = SecurityPrefs.getPattern(this);
			}
			if (expected != null && new String(expected).equals(drawn)) {
				finishWithRetryCount(RESULT_OK);
			} else if (++retryCount >= MAX_RETRIES) {
				finishWithRetryCount(RESULT_CANCELED);
			} else {
				message.setText("Wrong pattern, try again");
			}
		}
	}

	private void finishWithRetryCount(int resultCode) {
		setResult(resultCode, new Intent().putExtra(EXTRA_RETRY_COUNT, retryCount));
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithRetryCount(RESULT_CANCELED);
	}
}
