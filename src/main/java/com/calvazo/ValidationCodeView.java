/*
 * Draws a random captcha: a code of letters and digits, each character rotated and coloured at
 * random, over noise points and lines, all cached as one bitmap that onDraw paints. A tap or
 * refresh makes a new code, and check compares typed text with it ignoring case. The view size
 * lives in static fields, shared by every instance, that onDraw sets and the bitmap code reads. So
 * a bitmap can only be built once a layout has given the view a non-zero size.
 */
package com.calvazo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvazo.mhbsdk.R;

import java.util.Random;

public class ValidationCodeView extends View {
    // 验证码的个数
    private int codeCount;
    private String code;

    // 验证码背景颜色
    private int backgroundColor;
    // 验证码图片
    private Bitmap codeBitmap = null;
    // 干扰点个数
    private int pointNumber;
    // 干扰线条数
    private int lineNumber;
    // 验证码字号
    private float codeTextSize;
    // 验证码文字宽度
    private float codeWidth;
    private Paint codePaint, pointPaint, linePaint, bitmapPaint;
    private static Random random = new Random();
    // 控件宽高
    private static int viewWidth, viewHeight;

    public ValidationCodeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray ta = context.obtainStyledAttributes(attributeSet,
                R.styleable.ValidationCode);
        // The defaults are 4 characters, 100 points, 2 lines, 20 px text and opaque white.
        codeCount = ta.getInteger(R.styleable.ValidationCode_CodeCount, 4);
        pointNumber = ta.getInteger(R.styleable.ValidationCode_PointNumber, 100);
        lineNumber = ta.getInteger(R.styleable.ValidationCode_LineNumber, 2);
        codeTextSize = ta.getDimension(R.styleable.ValidationCode_CodeTextSize, 20);
        backgroundColor = ta.getColor(R.styleable.ValidationCode_BackGround, 0xFFFFFFFF);
        ta.recycle();

        code = generateCode(codeCount);
        codePaint = new Paint();
        codePaint.setStrokeWidth(3);
        codePaint.setTextSize(codeTextSize);
        pointPaint = new Paint();
        pointPaint.setStrokeWidth(4);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint = new Paint();
        linePaint.setStrokeWidth(5);
        linePaint.setColor(Color.GRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.RED);
        // codeWidth is measured once for the first code and kept for later codes. It sets the
        // wrap-content size and the character spacing.
        codeWidth = codePaint.measureText(code);
    }
    public ValidationCodeView(Context context) {
        this(context, null);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight;
        int measuredWidth;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a codeWidth of 60 gives a wrap size of 120 × 40, and AT_MOST caps each at the
        // offered size.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else {
            measuredWidth = (int) (codeWidth * 2.0f);
            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else {
            measuredHeight = (int) (codeWidth / 1.5f);
            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    // 生成验证码
    private static String generateCode(int len) {
        String code = "";
        Random r = new Random();
        for (int i = 0; i < len; i++) {
            // Each character is, with equal chance, a digit or a letter; a letter is upper case
            // (65) or lower case (97) plus 0..25.
            String charOrNum = r.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(charOrNum)) {
                int choice = r.nextInt(2) % 2 == 0 ? 65 : 97;
                code += (char) (choice + r.nextInt(26));
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                code += String.valueOf(r.nextInt(10));
            }
        }
        return code;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewHeight = getHeight();
        viewWidth = getWidth();
        // The bitmap is built only once, so a size change after the first draw keeps the old
        // bitmap until a tap or refresh.
        if (codeBitmap == null) {
            codeBitmap = createCodeBitmap();
        }
        canvas.drawBitmap(codeBitmap, 0, 0, bitmapPaint);
    }

    private static void drawRandomPoint(Canvas canvas, Paint paint) {
        // x and y run from 10 to size+9, so points near the right and bottom edges fall outside
        // and are clipped. nextInt needs a positive bound, so a zero size throws.
        PointF point = new PointF(random.nextInt(viewWidth) + 10,
                random.nextInt(viewHeight) + 10);
        canvas.drawPoint(point.x, point.y, paint);
    }
    private static void drawRandomLine(Canvas canvas, Paint paint) {
        float startX = random.nextInt(viewWidth);
        float startY = random.nextInt(viewHeight);
        float stopX = random.nextInt(viewWidth);
        float stopY = random.nextInt(viewHeight);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }
    private Bitmap createCodeBitmap() {
        // The old bitmap is recycled to free its pixels before it is replaced.
        if (codeBitmap != null && !codeBitmap.isRecycled()) {
            codeBitmap.recycle();
            codeBitmap = null;
        }
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
                Bitmap.Config.ARGB_8888);
        // 创建画布
        Canvas canvas = new Canvas(bitmap);
        // 画上背景
        canvas.drawColor(backgroundColor);
        // Characters sit at x = (i-1)×width×1.6+30; e.g. codeWidth 60 with 4 characters gives
        // width 15 and x at 30, 54, 78 and 102.
        float width = codeWidth / code.length();
        for (int i = 1; i <= code.length(); i++) {
            // Each character is rotated by -14..14 degrees around the view centre, and
            // save/restore keeps the rotations from adding up.
            int angle = random.nextInt(15);
            // 确定旋转角度
            angle = random.nextInt(2) == 1 ? angle : -angle;
            canvas.save();
            canvas.rotate(angle, viewWidth / 2, viewHeight / 2);
            // 设置文字及画笔颜色
            codePaint.setARGB(255, random.nextInt(200) + 20,
                    random.nextInt(200) + 20, random.nextInt(200) + 20);
            canvas.drawText(String.valueOf(code.charAt(i - 1)),
                    (i - 1) * width * 1.6f + 30, viewHeight * 2 / 3f,
                    codePaint);
            canvas.restore();
        }
        for (int i = 0; i < pointNumber; i++) {
            pointPaint.setARGB(255, random.nextInt(200) + 20,
                    random.nextInt(200) + 20, random.nextInt(200) + 20);
            drawRandomPoint(canvas, pointPaint);
        }
        for (int i = 0; i < lineNumber; i++) {
            linePaint.setARGB(255, random.nextInt(200) + 20,
                    random.nextInt(200) + 20, random.nextInt(200) + 20);
            drawRandomLine(canvas, linePaint);
        }
        canvas.save();
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press gives a new code and bitmap, and invalidate redraws the view.
            code = generateCode(codeCount);
            codeBitmap = createCodeBitmap();
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    public final Boolean check(String input)
    {
        // The comparison ignores case, and a null input gives false.
        return code.equalsIgnoreCase(input);
    }

    public final void refresh()
    {
        code = generateCode(codeCount);
        // before the first draw there is no size yet: onDraw makes the bitmap then
        if (viewWidth > 0 && viewHeight > 0) {
            codeBitmap = createCodeBitmap();
        }
        invalidate();
    }
}
