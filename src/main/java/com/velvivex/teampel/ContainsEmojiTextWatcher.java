package com.velvivex.teampel;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Text watcher for inputs that take no emoji: emoji typed or pasted into the editor are taken out
 * again, with a toast, before afterContainsEmojiTextChanged sees the text. Subclasses override the
 * two hooks instead of the TextWatcher methods.
 */
public class ContainsEmojiTextWatcher implements TextWatcher {
	protected EditText mEditText;

	private boolean mHasEmoji = false;
	private int mInsertStart;
	private int mInsertEnd;
	/**
	 * Set while the emoji are being deleted, so the changes that makes are not reported again.
	 */
	private boolean mRemoving = false;

	public ContainsEmojiTextWatcher(EditText editText) {
		mEditText = editText;
	}

	/**
	 * Pictographs, emoticons and flags, and the joiner, keycap and variation marks that build them.
	 */
	public static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
				|| (codePoint >= 0xE0020 && codePoint <= 0xE007F)
				|| codePoint == 0x200D || codePoint == 0x20E3 || codePoint == 0xFE0F;
	}

	public static boolean containsEmoji(CharSequence s, int start, int end) {
		int i = start;
		while (i < end) {
			int codePoint = Character.codePointAt(s, i);
			if (isEmoji(codePoint)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	public void onContainsEmojiTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterContainsEmojiTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mRemoving) {
			return;
		}
		if (count > 0 && containsEmoji(s, start, start + count)) {
			mHasEmoji = true;
			mInsertStart = start;
			mInsertEnd = start + count;
		}
		onContainsEmojiTextChanged(s, start, before, count);
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mRemoving) {
			return;
		}
		if (mHasEmoji) {
			mHasEmoji = false;
			mRemoving = true;
			// From the end back, so the offsets still to be visited do not move.
			int i = Math.min(mInsertEnd, s.length());
			while (i > mInsertStart) {
				int codePoint = Character.codePointBefore(s, i);
				int len = Character.charCount(codePoint);
				if (isEmoji(codePoint)) {
					s.delete(i - len, i);
				}
				i -= len;
			}
			mRemoving = false;
			Toast.makeText(mEditText.getContext(), R.string.edit_nosupport_emoji, Toast.LENGTH_SHORT).show();
		}
		afterContainsEmojiTextChanged(s);
	}
}
