/*
 * Provides a text field that limits its content by UTF-8 byte count, draws a gray underline and a
 * fixed title in its left padding, and shows a right-hand icon that reflects whether the field is
 * empty. An InputFilter enforces the limit, and setHeadText lowers that limit by the title's
 * length before filtering the existing text again. A text watcher swaps the icon after each
 * change, and a touch-up in the icon area either clears the text or hands it to a
 * DeleteClickListener. onMeasure and onSizeChanged keep the size that onDraw uses for the
 * underline.
 */
package bririnor.isentech.com.bririnor.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.isentech.bririnor.routerads.R;

import java.io.UnsupportedEncodingException;

import bririnor.isentech.com.bririnor.util.CommonUtils;

/**
 * @Description : 绘制订制 EidtText,添加固定名字title 字段
 */
public class AdEditText extends EditText {

	private final String TAG = "AdEditText";
	private final String CHARSET = "utf-8";
	/**
	 * Base byte limit with no title; maxBytes holds this minus the title's character count.
	 */
	private final int maxLength = 32;
	private int maxBytes = maxLength;


	private Paint textPaint;
	private Paint linePaint;

	private Drawable deleteLineIcon, deleteTextIcon;

	private String headText;
	private DeleteClickListener deleteListener;
	/**
	 * Cached size used to place the bottom line; a measured height of zero keeps the previous
	 * value.
	 */
	private int viewWidth;
	private int viewHeight;

	// 按 UTF-8 字节数限制输入长度
	private InputFilter inputFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				CharSequence tempStr = source;
				while (true) {
					boolean toolong = (new SpannableStringBuilder(dest).replace(dstart, dend,
							tempStr.subSequence(start, end)).toString()).getBytes(CHARSET).length > maxBytes;
					if (toolong) {
						// isInvalidChar is true for surrogate halves (0xD800–0xDFFF), so two chars
						// are dropped at once and a surrogate pair is not split.
						if (end > 1 && isInvalidChar(tempStr.charAt(end - 1))) {
							end = end - 2;
						} else {
							end = end - 1;
						}
						tempStr = tempStr.subSequence(start, end);
					} else {
						return tempStr;
					}
				}
			} catch (UnsupportedEncodingException e) {
				return "Exception";
			}
		}
	};

	public AdEditText(Context context) {
		super(context);
		init(context, null);
	}

	public AdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

    /**
     *  重写为了绘制画笔的文字size
     * */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// textPaint is created in init, which runs after the super constructor, so calls made
		// before that only reach the superclass.
		if (textPaint != null)
			textPaint.setTextSize(getTextSize());
	}

    /**
     *  重写为了绘制画笔的文字Color
     * */
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		if (textPaint != null)
			textPaint.setColor(color);
	}

    /**
     *  设置title
     * */
	public void setHeadText(String headText) {
		// 字段值减去title字数限制
		headText = headText == null ? null : headText.trim();
		this.headText = headText;
		int preLength = maxBytes;
		// The limit drops by the title's character count, not its bytes: a four-character title
		// leaves 28 bytes. When the limit shrinks, setText passes the current content through the
		// filter again so it is cut to fit.
		maxBytes = maxLength - (headText == null ? 0 : headText.length());

		if (maxBytes < preLength)
			setText(getEditableText() == null ? "" : getEditableText());
	}

    /**
     *  获取title
     * */
	public String getHeadText() {
		return headText == null ? "" : headText;
	}

	/**
	 * 获取属性值，设置画笔
	 *
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		// 创建抗锯齿效果画笔
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 默认颜色
		int defaultColor = ContextCompat.getColor(context, R.color.white);
		float defaultSize = context.getResources().getDimension(R.dimen.text_h6);

		if (attrs != null) {
			try {
				String androidNs = "http://schemas.android.com/apk/res/android";
				// A value set in XML has already been applied by the super constructor, so it is
				// read back from the view; otherwise the white colour and text_h6 size resources
				// are used.
				defaultColor = attrs.getAttributeValue(androidNs, "textColor") == null ? defaultColor : getCurrentTextColor();
				defaultSize = attrs.getAttributeValue(androidNs, "textSize") == null ? defaultSize : getTextSize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 设置画笔基本属性
		linePaint.setStrokeWidth(1);
		linePaint.setColor(ContextCompat.getColor(context, R.color.text_gray));

		textPaint.setColor(defaultColor);
		textPaint.setTextSize(defaultSize);

		// 设置删除按钮图标
		deleteLineIcon = ContextCompat.getDrawable(getContext(), R.drawable.delete_line);
		deleteTextIcon = ContextCompat.getDrawable(getContext(), R.drawable.delete_text);
		int bh = CommonUtils.dpToPx(getContext(), 16);

        // 设置图标的大小
		deleteLineIcon.setBounds(0, 5, bh, 5 + bh);
		deleteTextIcon.setBounds(0, 5, bh, 5 + bh);

		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
                // 每次字段改变的时候都设置图标
				updateDeleteIcon();
			}
		});
		// Sets the icon for the initial content, since the watcher only fires on later changes.
		updateDeleteIcon();
		// 设置自定义的 InputFilter ,设置输入框内输入内容的最大长度
		this.setFilters(new InputFilter[] { inputFilter });
	}

	/**
	 * 根据输入内容切换右侧的删除图标
	 */
	private void updateDeleteIcon() {
		// Empty content shows the delete_line icon; any text shows delete_text.
		if (length() < 1) {
			this.setCompoundDrawables(null, null, deleteLineIcon, null);
		} else {
			this.setCompoundDrawables(null, null, deleteTextIcon, null);
		}
	}

	/**
	 * 点击右侧删除图标时清空内容或回调监听
	 *
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
            // 判断点击位置是否为图标
			if (deleteTextIcon != null && event.getAction() == MotionEvent.ACTION_UP) {
                // 当前手指接触的屏幕的X,Y坐标的值
				int co_x = (int) event.getRawX();
				int co_y = (int) event.getRawY();

                /*通过调用getLocalVisibleRect(rect)或getGlobalVisibleRect(rect)方法来获取响应的view的大小rect。带global的方法代表获得的区域是相对于屏幕的位置。*/
				Rect rect = new Rect();
				getGlobalVisibleRect(rect);

				// The hit area is the rightmost 60 pixels of the visible rectangle over its full
				// height, compared against raw screen coordinates.
				rect.left = rect.right - 60;
				// 判断当前点击的点是否在这个区域内
				if (rect.contains(co_x, co_y)) {
                    // 设置点击删除按钮的监听
					if (deleteListener == null) {
						// Without a listener the tap clears the text; with one, the listener gets
						// the trimmed text and decides what to do.
						setText("");
					} else {
						deleteListener.onDeleteClick(this, getEditableText() == null ? "" : getEditableText().toString().trim());
					}
					this.setHintTextColor(ContextCompat.getColor(getContext(), R.color.text_gray_hint));
				}
			}
			// The event is still passed on to EditText after an icon tap.
			return super.onTouchEvent(event);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception was caught; the event is then reported as not handled.
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = (h == 0 ? viewHeight : h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		int h = getMeasuredHeight();
		viewHeight = h == 0 ? viewHeight : h;
	}

	// 字符不在常规范围内（如代理对字符）时返回 true
	public boolean isInvalidChar(char ch) {
		// 根据字节码判断
		return !((ch == 0x0) || (ch == 0x9) || (ch == 0xa) || (ch == 0xd) || ((ch >= 0x20) && (ch <= 0xd7ff))
				|| ((ch >= 0xe000) && (ch < 0xfffd)) || ((ch >= 0x10000) && (ch <= 0x10ffff)));
	}

	/**
	 * 在输入框的底部画上一条线，并且在字段最前面画上title,写上固定文字
	 *
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws over the normal EditText content: a line along the bottom pixel row, then the
		// title in the left padding.
		super.onDraw(canvas);

		// 绘制底部直线
		if (linePaint != null)
			canvas.drawLine(0, viewHeight - 1, viewWidth, viewHeight - 1, linePaint);

        // 获取默认的边距
		int left = (int) getResources().getDimension(R.dimen.margin_5) * 3;
		// The margin is margin_5 truncated to whole pixels, then tripled. Padding is reset on
		// every draw: without a title it is just this margin; with one, the title's measured width
		// is added so typed text starts after it.
		if (this.textPaint == null || TextUtils.isEmpty(headText)) {
			setPadding(left, getPaddingTop(), getPaddingRight(), getPaddingBottom());
			return;
		}

        // 左边距加上title文字宽度
		setPadding((int) (textPaint.measureText(headText, 0, headText.length()) + left), getPaddingTop(),
				getPaddingRight(), getPaddingBottom());
        // 获取字体绘制的参数
		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		// Centres the text line vertically. For height 100, top -30 and bottom 8, lineHeight is 38
		// and baseline is 100 - 31 - 8 = 61. The title is centred in the left padding, so it keeps
		// left / 2 on either side.
		float lineHeight = fm.bottom - fm.top;
        // 获取画笔的基准线
        float baseline = viewHeight - (viewHeight - lineHeight) / 2 - fm.bottom;

        // 设置绘制对齐方式（中心点绘制）
		textPaint.setTextAlign(Paint.Align.CENTER);
        // 绘制字段title
		canvas.drawText(headText, getPaddingLeft() / 2f, baseline, textPaint);
	}

	/**
	 * Replaces the default clear-on-tap behaviour of the delete icon; passing null restores it.
	 */
	public void setDeleteClickListener(DeleteClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * value is the field's text trimmed, or empty when there is no editable text.
	 */
	public interface DeleteClickListener {
		void onDeleteClick(View view, String value);
	}
}
