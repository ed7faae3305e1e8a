/*
 * Reads a sequence of grid cells and, depending on the set_pattern extra, either checks it against
 * the stored hash or asks for it twice before saving it through PatternLockState. Each cell tap
 * appends that child's index to a shared buffer and disables the cell; Done hands the buffer to
 * onPatternDone, which empties it and re-enables every cell before deciding. The caller learns the
 * outcome only from RESULT_OK followed by finish(); every failed attempt just changes the message
 * and leaves the screen open for another try.
 */
package com.oh1000.limitedvolume.patternlock_util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oh1000.limitedvolume.R;

/**
 * The kids-lock pattern screen: the user taps cells of a 3x3 grid in order, then Done. To set a
 * pattern it is drawn twice; to unlock it must match the stored one. Back cancels.
 */
public class PatternLockActivity extends Activity {
    final static String EXTRA_SET_PATTERN = "set_pattern";
    final static int MIN_CELLS = 4;

    private boolean setPattern;
    /**
     * First accepted drawing while setting a pattern; null means the next long-enough drawing
     * counts as a first attempt, and a mismatch puts it back to null so both drawings are needed
     * again.
     */
    private String firstPattern = null;
    private final StringBuilder pattern = new StringBuilder();
    private ViewGroup grid;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_lock);
        setPattern = getIntent().getBooleanExtra(EXTRA_SET_PATTERN, false);
        messageView = (TextView) findViewById(R.id.pattern_message);
        messageView.setText(setPattern ? R.string.pattern_draw_new : R.string.pattern_draw_unlock);

        grid = (ViewGroup) findViewById(R.id.pattern_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            final int cell = i;
            grid.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A joined cell is disabled, so each cell counts once.
                    view.setEnabled(false);
                    // Cells are recorded as their child index in tap order, so tapping cells 0, 1,
                    // 2 and 5 builds "0125".
                    pattern.append(cell);
                }
            });
        }

        findViewById(R.id.pattern_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPatternDone(pattern.toString());
            }
        });
    }

    void onPatternDone(String drawn) {
        // Runs before every branch, so the buffer and cells are fresh whether the screen finishes
        // or asks again; drawn is already a separate String and is not affected.
        resetCells();
        if (!setPattern) {
            if (PatternLockState.matches(this, drawn)) {
                setResult(RESULT_OK);
                finish();
            } else {
                messageView.setText(R.string.pattern_wrong);
            }
        } else if (drawn.length() < MIN_CELLS) {
            messageView.setText(R.string.pattern_too_short);
        } else if (firstPattern == null) {
            firstPattern = drawn;
            messageView.setText(R.string.pattern_draw_again);
        } else if (firstPattern.equals(drawn)) {
            PatternLockState.savePattern(this, drawn);
            setResult(RESULT_OK);
            finish();
        } else {
            firstPattern = null;
            messageView.setText(R.string.pattern_mismatch);
        }
    }

    private void resetCells() {
        pattern.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setEnabled(true);
        }
    }
}
