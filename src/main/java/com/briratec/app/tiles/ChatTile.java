package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;

/**
 * Tile showing unread and total chat counts. Tapping it opens the chat threads fragment.
 */
public class ChatTile extends Tile {

    private TextView newMessagesAmountView;
    private TextView totalMessagesAmountView;
    private final UIType uiType;

    public ChatTile(Context context, AttributeSet attrs) {
        super(context, attrs, readSize(context, attrs));
        // Attribute index 1 must name a UIType constant. valueOf throws when the name is unknown
        // or missing. The size default here is 1, not Size.ANY.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        try {
            uiType = UIType.valueOf(a.getString(1));
        } finally {
            a.recycle();
        }
        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_CHAT);
    }

    private static int readSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        try {
            return a.getInteger(0, 1);
        } finally {
            a.recycle();
        }
    }

    public static ChatTile inflate(Context context) {
        return (ChatTile) View.inflate(context, R.layout.chat_tile_layout, null);
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHAT_THREADS;
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Both count views are optional per layout, so setUnreadCount null-checks them.
        View unreadMessages = findViewById(R.id.chat_new_messages);
        if (unreadMessages != null) {
            newMessagesAmountView = (TextView) unreadMessages;
        }

        // The total view is found by tag, not id.
        View chatTotal = findViewWithTag("chat_total");
        if (chatTotal != null) {
            totalMessagesAmountView = (TextView) chatTotal;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(),
                                 getPaddingLeft() + getChildAt(i).getMeasuredWidth(),
                                 getPaddingTop() + getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every child is measured exactly at the tile's full measured size.
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    public void setUnreadCount(int count) {
        if (newMessagesAmountView != null) {
            // The OLD UI shows a blank instead of 0.
            if (uiType == UIType.OLD && count == 0) {
                newMessagesAmountView.setText("");
            } else {
                newMessagesAmountView.setText(String.valueOf(count));
            }
        }

        if (totalMessagesAmountView != null) {
            String goalTilePlaceHolder = getResources().getString(R.string.TILES_ACTIVITY_GOAL);
            // The total comes from SocialManager, not from the count argument.
            int totalChatCount = SocialManager.getInstance().getChatThreadCount();
            totalMessagesAmountView.setText(String.format(goalTilePlaceHolder, String.valueOf(totalChatCount)));
        }
    }

}
