/*
 * Builds the emotion picker panel of the chat input box. It inflates a panel with a send button
 * and an emotion area, then rebuilds a grid of up to 20 emotion icons plus a delete button each
 * time that area's width changes. A tap on an icon, or just outside one, is turned into an index,
 * and the matching icon string is inserted into the owning InputBoxView; send and delete forward
 * to the same box. mImageViews, mSpaceRow0 and mSpaceCol0 are written by the grid rebuild and read
 * by the touch hit-test, so taps in the area do nothing until the first rebuild has run.
 */
package com.velvivex.teampel.mobilemessage;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.EmotionManagerWrapper;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.TeampelImageView;

public class InputEmotionView {
    /**
     * Offset added to an icon's index to form its view tag; getEmotionIconIndex subtracts it back,
     * e.g. tag 10005 gives index 4.
     */
    private static final int TAG_BEGIN_VALUE = 10001;

    private InputBoxView mInputBoxView = null;
    private LinearLayout mView = null;
    private LinearLayout mEmotionLayout = null;
    private Button mBtnSend = null;
    /**
     * One slot per possible icon (20); slots past the emotion count stay null and the hit-test
     * skips them. Null until the first grid build.
     */
    private TeampelImageView[] mImageViews = null;

    /**
     * Top spacer row and first spacer column of the grid; their height and width set the extra
     * touch margin around each icon.
     */
    private LinearLayout mSpaceRow0 = null;
    private LinearLayout mSpaceCol0 = null;

    private class DeleteButtonClickListener extends OnOneClickListener {
        public DeleteButtonClickListener() {
        }

        @Override
        public void onOneClick(View v) {
            mInputBoxView.deleteText();
        }
    }

    private class EmotionIconClickListener extends OnOneClickListener {
        public EmotionIconClickListener(View v, int index) {
            // The tag is stored at construction so the click handler can recover the index from
            // the view alone.
            v.setTag(TAG_BEGIN_VALUE + index);
        }

        @Override
        public void onOneClick(View v) {
            onClickEmotionIcon(getEmotionIconIndex(v));
        }
    }

    public InputEmotionView(InputBoxView inputBox) {
        super();

        mInputBoxView = inputBox;

        // load layout file
        LinearLayout parent = mInputBoxView.getAnimateView();
        // Inflated without a root, so the caller must attach getView() itself.
        mView = (LinearLayout)LinearLayout.inflate(parent.getContext(), R.layout.chat_input_emotion, null);
        mEmotionLayout = (LinearLayout) mView.findViewById(R.id.emotionLayout);
        mBtnSend = (Button) mView.findViewById(R.id.send);

        mBtnSend.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mInputBoxView.sendText();
            }
        });

        mEmotionLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Re-layout the icons when the width changes
                if ((right - left) != (oldRight - oldLeft)) {

                    // Posted rather than run inline, so the children are rebuilt after the current
                    // layout pass using the size in effect then. Only width changes trigger a
                    // rebuild; a height-only change keeps the old grid.
                    mEmotionLayout.post(new Runnable() {
                        public void run() {
                            layoutChildren(mEmotionLayout.getWidth(), mEmotionLayout.getHeight());
                        }
                    });
                }
            }
        });

        // Catches taps that land in the spacers around icons. On a single-finger ACTION_DOWN it
        // grows each icon cell by a margin and inserts the first icon whose grown rect contains
        // the point, consuming the event; multi-touch and other actions fall through with false.
        mEmotionLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int numOfPoints = event.getPointerCount();
                    if (1 == numOfPoints) {
                        final PointerCoords pointerCoords = new PointerCoords();
                        event.getPointerCoords(0, pointerCoords);
                        Utility.OutputDebug("EmotionLayout.OnTouch, x = " + pointerCoords.x + ", y = " + pointerCoords.y + ", v = " + v);

                        if (mImageViews != null) {
                            int spaceWidth = 0;
                            int spaceHeight = 0;

                            if (mSpaceCol0 != null)
                                spaceWidth = mSpaceCol0.getWidth();
                            if (mSpaceRow0 != null)
                                spaceHeight = mSpaceRow0.getHeight();

                            Utility.OutputDebug("Space w = " + spaceWidth + ", h = " + spaceHeight);

                            // The margin is 2/5 of the smaller spacer side, e.g. a spacer column
                            // 50 px wide and a row 30 px high give dx 20, dy 12 and margin 12.
                            int dx = spaceWidth * 2 / 5;
                            int dy = spaceHeight * 2 / 5;
                            final int margin = Math.min(dx, dy);

                            for (int i = 0; i < mImageViews.length; ++i) {
                                final TeampelImageView child = mImageViews[i];
                                if (child == null)
                                    continue;
                                // Cell bounds are relative to the view holding the cell; the
                                // positions of the two enclosing views, rounded to the nearest
                                // pixel, are added before comparing with the touch point.
                                final View cell = (View) child.getParent();
                                final Rect rect = new Rect();
                                rect.left = cell.getLeft();
                                rect.top = cell.getTop();
                                rect.right = cell.getRight();
                                rect.bottom = cell.getBottom();

                                // A negative inset expands the rect on all four sides.
                                rect.inset(-margin, -margin);

                                final View column = (View) cell.getParent();
                                rect.offset((int) (column.getX() + 0.5f), (int) (column.getY() + 0.5f));
                                final View row = (View) column.getParent();
                                rect.offset((int) (row.getX() + 0.5f), (int) (row.getY() + 0.5f));

                                if (rect.contains((int) pointerCoords.x, (int) pointerCoords.y)) {
                                    Utility.OutputDebug("EmotionIcon contains touch point.");

                                    onClickEmotionIcon(getEmotionIconIndex(child));

                                    return true;
                                }
                            }
                        }
                    }
                }

                return false;
            }
        });
    }

    public LinearLayout getView() {
        return mView;
    }

    private void layoutChildren(int nWidth, int nHeight) {
        Utility.OutputDebug("layoutChildren, nWidth = " + nWidth + ", nHeight = " + nHeight);

        // Skips building until the area has a non-zero size; the next width change posts another
        // attempt.
        if (0 == nWidth || 0 == nHeight)
            return;

        // Each rebuild replaces the whole grid, and mImageViews stays null until the new icons
        // exist.
        mEmotionLayout.removeAllViews();

        mImageViews = null;

        final ImageButton imgBtn = new ImageButton(mView.getContext());
        imgBtn.setBackgroundResource(R.color.transparent);
        imgBtn.setImageResource(R.drawable.inputbox_delete_button);

        // Intrinsic width of the delete button's drawable, used below as an alternative cell size.
        final int nDeleteBtnWH = imgBtn.getDrawable().getIntrinsicWidth();

        final int nImageWH;

        final float density = GUIImageWrapper.getDensity();

        // The icon edge in pixels is chosen by display density: below 2.0 gives 37, below 3.0
        // gives 56, otherwise 84.
        if (density < 1.0f)
            nImageWH = 37;
        else if (density < 2.0f)
            nImageWH = 37;
        else if (density < 3.0f)
            nImageWH = 56;
        else
            nImageWH = 84;

        int nCurrentCellWH = nImageWH;
        int nCurrentImageWH = nImageWH;

        // Icons always keep nImageWH. Only the cell can grow to the delete button size, and only
        // when the icon is smaller than the delete button and the width exceeds seven delete
        // buttons. E.g. with icon 56 and delete 72, width 600 (more than 504) gives 72 px cells,
        // while width 480 keeps 56.
        if (0 < nWidth && nWidth < nImageWH * 7) {
            nCurrentCellWH = nImageWH;
            nCurrentImageWH = nImageWH;
        } else if (nImageWH >= nDeleteBtnWH) {
            nCurrentCellWH = nImageWH;
            nCurrentImageWH = nImageWH;
        } else if (nWidth <= nDeleteBtnWH * 7) {
            nCurrentCellWH = nImageWH;
            nCurrentImageWH = nImageWH;
        } else {
            nCurrentCellWH = nDeleteBtnWH;
            nCurrentImageWH = nImageWH;
        }

        // Seven rows alternate weighted spacer rows (even indices) with wrap-content icon rows
        // (indices 1, 3, 5), so the three icon rows spread evenly over the height.
        final LinearLayout[] rows = new LinearLayout[7];

        for (int i=0; i<7; ++i) {
            rows[i] = new LinearLayout(mView.getContext());
            rows[i].setOrientation(LinearLayout.HORIZONTAL);

            if (0 == i % 2) {
                rows[i].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
            } else {
                rows[i].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            mEmotionLayout.addView(rows[i]);
        }

        // Each icon row gets 15 columns that alternate weighted spacers with fixed square cells at
        // odd indices. That gives seven cells per row and 21 in all: 20 for icons and one for the
        // delete button.
        for (int i=0; i<3; ++i) {
            for (int j=0; j<15; ++j) {
                final LinearLayout col = new LinearLayout(mView.getContext());
                col.setOrientation(LinearLayout.VERTICAL);

                if (0 == j % 2) {
                    col.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
                } else {
                    col.setLayoutParams(new LinearLayout.LayoutParams(nCurrentCellWH, nCurrentCellWH));
                }
                rows[i*2+1].addView(col);
            }
        }

        final int count = EmotionManagerWrapper.getCount();
        // At most 20 icons are shown, however many emotions exist.
        final int maxCount = 20;

        mImageViews = new TeampelImageView[maxCount];

        for (int i=0; i<maxCount && i<count; ++i) {
            final TeampelImageView imageView = new TeampelImageView(mView.getContext());
            // Highlights the icon while pressed and clears it on release or cancel; returning
            // false lets the click listener still fire.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(v.getResources().getColor(R.color.chat_background));
                        v.invalidate();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setBackgroundColor(v.getResources().getColor(R.color.transparent));
                        v.invalidate();
                    }
                    return false;
                }
            });

            // A zero handle means no image, and the contact drawable is shown instead; a non-zero
            // handle is released once it has been set on the view.
            final long nativeGUIImage = EmotionManagerWrapper.getGUIImageByIndex(i);

            if (0 != nativeGUIImage) {
                imageView.setGUIImage(nativeGUIImage);
                GUIImageWrapper.releaseGUIImage(nativeGUIImage);
            } else {
                imageView.setImageResource(R.drawable.contact);
            }

            imageView.setOnClickListener(new EmotionIconClickListener(imageView, i));

            // Index i maps to icon row i/7 and cell i%7, i.e. row view rows[2*(i/7)+1] and child
            // 2*(i%7)+1; e.g. i=19 goes to rows[5], child 11.
            final int row = i/7;
            final int col = i%7;

            final LinearLayout rowView = rows[row*2+1];
            final LinearLayout columnView = (LinearLayout)rowView.getChildAt(col*2+1);

            columnView.addView(imageView, new LinearLayout.LayoutParams(nCurrentImageWH, nCurrentImageWH));
            columnView.setGravity(Gravity.CENTER);

            mImageViews[i] = imageView;
        }

        imgBtn.setOnClickListener(new DeleteButtonClickListener());

        // Child 13 of rows[5] is the last cell of the third icon row, slot 20, which no icon takes
        // since icons fill only indices 0 to 19.
        final LinearLayout rowView = rows[5];
        final LinearLayout columnView = (LinearLayout)rowView.getChildAt(13);

        columnView.addView(imgBtn, new LinearLayout.LayoutParams(nCurrentCellWH, nCurrentCellWH));
        columnView.setGravity(Gravity.CENTER);

        final LinearLayout rowView1 = rows[1];
        final LinearLayout spaceColumn = (LinearLayout)rowView1.getChildAt(0);

        // Saved for the touch hit-test's margin calculation.
        mSpaceRow0 = rows[0];
        mSpaceCol0 = spaceColumn;
    }

    /**
     * Ignores indices outside the current emotion count, so a stale or out-of-range index inserts
     * nothing.
     */
    public void onClickEmotionIcon(int index) {
        final int count = EmotionManagerWrapper.getCount();

        if (index < 0 || index >= count)
            return;

        final String icon = EmotionManagerWrapper.getIconByIndex(index);

        mInputBoxView.insertEmotion(icon);
    }

    /**
     * Expects a view tagged by EmotionIconClickListener; e.g. tag 10003 yields 2.
     */
    public static int getEmotionIconIndex(View v) {
        final Integer value = (Integer) v.getTag();
        return value - TAG_BEGIN_VALUE;
    }
}
