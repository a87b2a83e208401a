/*
 * Checks three custom views under Robolectric. For SelectiveDividerItemDecoration it checks
 * offsets and drawing on a four-item list in both orientations. For TintableImageView it checks
 * the tint that comes from layout, attributes, pressed state and setTint. For SlidingPanel it
 * checks the duration attribute and the saved visibility. Private fields are read and replaced by
 * reflection, so expectations use the decoration's real divider size and drawing lands in known
 * bounds.
 */
package com.mivorio.dev653135.app1048174;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Position 0 is the header, 1 a selectable row (the first), 2 a plain row, 3 a row that isn't
     * selectable (the last).
     */
    @Test
    public void dividerOffsetsFollowTheHoldersAndTheOrientation() throws Exception {
        RecyclerView list = new RecyclerView(this.activity);
        list.setLayoutManager(new LinearLayoutManager(this.activity));
        // Each position is its own view type, so onCreateViewHolder can give position 2 a plain
        // holder and every other position a Holder that is selectable only at 1.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return 4;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                return viewType == 2 ? new RecyclerView.ViewHolder(view) {
                } : new Holder(view, viewType == 1);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        });
        // Measuring and laying out at 100 by 400 attaches all four children, so
        // getChildAt(position) finds each one at its laid-out top and left.
        list.measure(0, 0);
        list.layout(0, 0, 100, 400);

        SelectiveDividerItemDecoration vertical = new SelectiveDividerItemDecoration(this.activity, null, LinearLayoutManager.VERTICAL);
        // The divider's intrinsic height and the material padding set the expected offsets: a 2 px
        // divider and 8 px padding would give the selectable row a leading offset of 2 + 2 * 8 =
        // 18.
        int divider = ((android.graphics.drawable.Drawable) field(vertical, "divider")).getIntrinsicHeight();
        int padding = this.activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Expected per position: nothing for the non-selectable first item or the plain row,
        // divider plus padding on both sides before the selectable row, and padding after the last
        // item.
        assertEquals(new Rect(0, 0, 0, 0), offsets(vertical, list, 0));
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), offsets(vertical, list, 1));
        assertEquals(new Rect(0, 0, 0, 0), offsets(vertical, list, 2));
        assertEquals(new Rect(0, 0, 0, padding), offsets(vertical, list, 3));

        SelectiveDividerItemDecoration horizontal = new SelectiveDividerItemDecoration(this.activity, null, LinearLayoutManager.HORIZONTAL);
        // The horizontal decoration moves the same offsets from top and bottom to left and right.
        assertEquals(new Rect(divider + 2 * padding, 0, 0, 0), offsets(horizontal, list, 1));
        assertEquals(new Rect(0, 0, padding, 0), offsets(horizontal, list, 3));

        // A 3x1 divider is drawn, only for the selectable row, in the gap that its offsets reserve.
        GradientDrawable shape = new GradientDrawable();
        // A shape of known 3 by 1 size replaces the divider in both decorations, so the expected
        // bounds depend only on the row's position and the list's 100 by 400 size.
        shape.setSize(3, 1);
        Field dividerField = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        dividerField.setAccessible(true);
        dividerField.set(vertical, shape);
        dividerField.set(horizontal, shape);
        View row = list.getChildAt(1);
        vertical.onDraw(new Canvas(), list, new RecyclerView.State());
        // Vertical case: the full list width, one pixel tall, ending at the row's top.
        assertEquals(new Rect(0, row.getTop() - 1, 100, row.getTop()), shape.getBounds());
        horizontal.onDraw(new Canvas(), list, new RecyclerView.State());
        // Horizontal case: three pixels wide, ending at the row's left, over the full list height.
        assertEquals(new Rect(row.getLeft() - 3, 0, row.getLeft(), 400), shape.getBounds());

        // Orientation 2 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so the
        // constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(this.activity, null, 2));
    }

    @Test
    public void tintComesFromTheLayoutFollowsTheStateAndCanBeReplacedOrCleared() {
        ViewGroup row = (ViewGroup) this.activity.getLayoutInflater().inflate(R.layout.list_row, null);
        TintableImageView icon = (TintableImageView) row.getChildAt(0);
        // The first child of list_row takes its tint from the layout as an SRC_IN filter, and
        // pressing the row switches the filter to the pressed colour of the same tint list.
        assertEquals(new PorterDuffColorFilter(0xFFE53935, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        row.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFF7F0000, PorterDuff.Mode.SRC_IN), icon.getColorFilter());

        TintableImageView inline = new TintableImageView(this.activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000FF").build());
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), inline.getColorFilter());

        // setTint replaces both the colour and the mode; a null colour list removes the filter
        // entirely.
        icon.setTint(ColorStateList.valueOf(Color.GREEN), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
        icon.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertNull(icon.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndKeepsItsVisibility() throws Exception {
        SlidingPanel panel = new SlidingPanel(this.activity, Robolectric.buildAttributeSet().build());
        // Without the duration attribute the panel falls back to 300, and fadeAnimation is created
        // in either case.
        assertEquals(300, field(panel, "duration"));
        assertNotNull(field(panel, "fadeAnimation"));
        panel = new SlidingPanel(this.activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        assertEquals(500, field(panel, "duration"));

        panel.setVisibility(View.GONE);
        Parcel parcel = Parcel.obtain();
        // The saved state goes through a real Parcel, whose data position must be reset to 0
        // before the CREATOR reads it back.
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SlidingPanel restored = new SlidingPanel(this.activity, null);
        restored.onRestoreInstanceState(SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(View.GONE, restored.getVisibility());
    }

    /**
     * A Selectable holder whose answer is fixed when it is constructed, so one class covers both
     * selectable and non-selectable positions.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        private final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        @Override
        public boolean isSelectable() {
            return this.selectable;
        }
    }

    private static Rect offsets(SelectiveDividerItemDecoration decoration, RecyclerView list, int position) {
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, list.getChildAt(position), list, new RecyclerView.State());
        return rect;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field has to be declared
        // there rather than in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
