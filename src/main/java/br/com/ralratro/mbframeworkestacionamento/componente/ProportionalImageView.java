/*
 * Sizes an image view to its drawable's aspect ratio: one side is taken from the parent's measure
 * spec and the other is scaled from the drawable's intrinsic size. The fixed_height attribute,
 * read at construction, chooses which side comes from the spec.
 */
package br.com.ralratro.mbframeworkestacionamento.componente;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import br.com.ralratro.mbframeworkestacionamento.R;

public class ProportionalImageView extends AppCompatImageView {
    /**
     * Stays false for views built in code, since only the attribute constructors call
     * loadAttributes.
     */
    public boolean fixedHeight = false;

    public ProportionalImageView(Context context) {
        super(context);
    }

    public ProportionalImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    public final void loadAttributes(Context context, AttributeSet attributeSet)
    {
        TypedArray styles = context.obtainStyledAttributes(attributeSet, R.styleable.ProportionalImageView);
        fixedHeight = styles.getBoolean(R.styleable.ProportionalImageView_fixed_height, false);
        // The flag is read before recycle because a recycled TypedArray must not be used again.
        styles.recycle();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();

        if (drawable != null) {

            // Integer division by a zero intrinsic dimension throws ArithmeticException, and the
            // catch falls back to the default measure.
            try
            {
                int width, height;

                if (fixedHeight)
                {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    // For example, a height of 300 with a 400x200 drawable gives a width of 600.
                    // Integer division truncates.
                    width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                }
                else
                {
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                }

                setMeasuredDimension(width, height);
            } catch (ArithmeticException e)
            {
                // drawable dimension is 0
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            // Without a drawable there is no ratio, so the standard ImageView measure applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
