/*
 * Draws a scrollable vertical diagram of devices. The first entry sits centred at the top, and
 * later entries alternate between a left column (odd indexes) and a right column (even indexes),
 * all joined by a vertical line down the centre with a dashed tail. Each later entry gets a
 * horizontal branch, an arrowhead and its signal value coloured green or red. Geometry is
 * recomputed from the canvas size on every onDraw, so maxScroll and the column positions are only
 * valid after the first draw. Vertical drags change scrollOffset within -maxScroll to 0, and
 * setDeviceList swaps the data and resets the scroll; both queue a redraw through the handler.
 */
package com.jaltatia.tpplc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This view works like a ScrollView.
 */
public class DataRateView extends View {
    private static final String TAG = DataRateView.class.getCanonicalName();

    private int labelTextSize = 12;
    private int lineWidth = 2;
    /**
     * Length of each dash and gap in the dashed tail below the centre line; getResources already
     * works here because field initialisers run after the View super constructor.
     */
    private int dotSpacing = dpToPx(6f);
    private int valueTextSize = 16;
    private int unitTextSize = 12;

    /**
     * Bound to the looper of the thread that constructs the view; postRedraw queues onto it.
     */
    private Handler handler = new Handler();

    private Paint bitmapPaint = new Paint();

    /**
     * These paddings are in dp and are converted into paddings[] by measureIcons.
     */
    private int horizontalPadding = 28;
    private int topPadding = 37;
    private int bottomPadding = 9;
    private Bitmap wiredNormalIcon;
    private Bitmap wirelessNormalIcon;
    private Bitmap otherNormalIcon;
    private Bitmap wiredSelectedIcon;
    private Bitmap wirelessSelectedIcon;
    private Bitmap otherSelectedIcon;
    // the margin top and bottom of the icon and text
    private int labelWidth;
    /**
     * Vertical step between rows after the first, set in updateLayout from labelWidth and the icon
     * height.
     */
    private int itemSpacing;
    /**
     * Vertical step from the first row to the second; it adds another icon height and labelWidth,
     * less 26dp, on top of itemSpacing.
     */
    private int firstSpacing;
    // the size of the icon
    private int wiredNormalWidth;
    private int wiredNormalHeight;
    private int wiredSelectedWidth;
    private int wiredSelectedHeight;

    /**
     * Replaced wholesale by setDeviceList and may become null; drawDeviceList and updateLayout
     * both tolerate null or empty lists.
     */
    private List<Device> deviceList = new ArrayList<>();

    private Context context;
    /**
     * Ranges from -maxScroll to 0 and is added to the top padding, so negative values move the
     * rows up.
     */
    private int scrollOffset;
    /**
     * Left, top, right and bottom padding in pixels, in that order.
     */
    private int[] paddings;
    private int centerX;
    /**
     * Half the horizontal room between the two side columns; see updateLayout.
     */
    private int branchOffset;
    private Paint labelPaint;
    private Paint linePaint;
    private int arrowHalfHeight;
    private int arrowLength;

    private int redColor;
    private int greenColor;

    private int viewWidth;
    private int viewHeight;
    private int itemX;
    private int itemY;
    private int firstItemX;
    private int leftItemX;
    private int rightItemX;
    private Paint valuePaint;
    private Paint unitPaint;
    private String unitText;
    private int unitWidth;

    private float lastTouchY;
    private float currentTouchY;
    private int maxScroll;

    public DataRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        Resources resources = getResources();
        loadBitmaps(resources);
        initPaints(resources);
        measureIcons();
    }

    private void loadBitmaps(Resources resources) {
        wirelessNormalIcon = BitmapFactory.decodeResource(resources, R.drawable.data_rate_host_wireless_normal);
        // Normal and selected variants decode the same drawables, so the icon sizes measured later
        // are equal.
        wirelessSelectedIcon = BitmapFactory.decodeResource(resources, R.drawable.data_rate_host_wireless_normal);
        wiredNormalIcon = BitmapFactory.decodeResource(resources, R.drawable.data_rate_host_wired_normal);
        wiredSelectedIcon = BitmapFactory.decodeResource(resources, R.drawable.data_rate_host_wired_normal);
        otherNormalIcon = BitmapFactory.decodeResource(resources, R.drawable.data_rate_host_other_normal);
        otherSelectedIcon = BitmapFactory.decodeResource(resources, R.drawable.data_rate_host_other_normal);
    }

    /**
     * Draw all devices in the list
     * @param canvas
     */
    private void drawDeviceList(Canvas canvas, List<Device> networkDevices, int scrollOffset) {
        if (networkDevices == null || networkDevices.size() <= 0) {
            return;
        }
        // Rows start at the top padding shifted by the scroll, which is zero or negative.
        itemY = paddings[1] + scrollOffset;

        boolean isLeftBranch = false;
        boolean isHyFiDeviceFirst = false;
        for (int i = 0; i < networkDevices.size(); i++) {
            isHyFiDeviceFirst = (i == 0) ? true : false;
            // Index 0 is centred, then 1 goes left, 2 right, 3 left and so on; isLeftBranch
            // follows the same odd-index test.
            itemX = isHyFiDeviceFirst ? firstItemX :  ((i % 2 != 0) ? leftItemX : rightItemX);
            isLeftBranch = ((i % 2 != 0) ? true : false);
            boolean isLastDevice = i == networkDevices.size() - 1;
            // A null entry draws nothing and does not advance itemY, but it still uses up an index
            // in the left/right alternation and in the last-row test.
            if (networkDevices.get(i) != null) {
                drawDevice(canvas, networkDevices.get(i), itemX, itemY, isHyFiDeviceFirst, isLastDevice, isLeftBranch);
                itemY += isHyFiDeviceFirst ? firstSpacing : itemSpacing;
            }
        }
    }

    /**
     * @param canvas
     * @param device
     * @param x the left of the icon
     * @param y the top of the icon
     */
    private void drawDevice(Canvas canvas, Device device, int x, int y, boolean isHyFiDeviceFirst, boolean isLastDevice, boolean isLeftBranch) {
        Bitmap iconBitmap = null;
        PlcDevice plcDevice;
        String deviceName;

        // HyFi entries take their name and signal from their PLC device and use the wireless icon;
        // entries of any other Device type return before drawing.
        if (device instanceof HyFiDevice) {
            plcDevice = ((HyFiDevice) device).getPlcDevice();
            deviceName = plcDevice.resolveName(context, plcDevice.getMac());
            iconBitmap = isHyFiDeviceFirst ? wirelessNormalIcon : wirelessSelectedIcon;
        } else if (device instanceof PlcDevice) {
            plcDevice = (PlcDevice) device;
            deviceName = device.resolveName(context, plcDevice.getMac());
            // Hidden PLC devices get the generic icon instead of the wired one.
            if (!plcDevice.isVisible()) {
                iconBitmap = isHyFiDeviceFirst ? otherNormalIcon : otherSelectedIcon;
            } else {
                iconBitmap = isHyFiDeviceFirst ? wiredNormalIcon : wiredSelectedIcon;
            }
        } else {
            return;
        }

        canvas.drawBitmap(iconBitmap, x, y, bitmapPaint);
        /* draw the name */
        int nameY = y + iconBitmap.getHeight() + labelWidth - dpToPx(10f);
        // The label baseline sits labelWidth below the icon bottom, pulled back up by 10dp.
        int nameX;
        // Half the label width is compared with the left padding plus the icon width. When it is
        // wider, centring under the icon could cross the view edge, so the label is anchored 10dp
        // in from the left edge for left and first rows, or from the right edge otherwise.
        if ((int) labelPaint.measureText(deviceName) / 2 > (paddings[0] + iconBitmap.getWidth())) {
            if (isLeftBranch || isHyFiDeviceFirst) {
                labelPaint.setTextAlign(Paint.Align.LEFT);
                nameX = dpToPx(10f);
            } else {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                nameX = viewWidth - dpToPx(10f);
            }
        } else {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            nameX = x + iconBitmap.getWidth() / 2;
        }
        canvas.drawText(deviceName, nameX, nameY, labelPaint);

        /* draw the arrow and the data rate */
        Point pointA = new Point();
        Point pointB = new Point();
        pointA.x = pointB.x = centerX;
        if (isHyFiDeviceFirst) {
            // For the first row, the centre line starts below its icon and label and runs down to
            // the next row's top, or 40dp past its start when it is also the last row.
            pointA.y = y + wiredNormalHeight + labelWidth;
            pointB.y = isLastDevice ? pointA.y + dpToPx(40) : y + firstSpacing;
        } else {
            pointA.y = y;
            // Other rows draw the segment from their own top down by itemSpacing; the last row
            // adds 40dp so the line ends below it.
            pointB.y = isLastDevice ? pointA.y + itemSpacing + dpToPx(40) : y + itemSpacing;
        }
        // the main vertical line
        canvas.drawLine(pointA.x, pointA.y, pointB.x, pointB.y, linePaint);
        // the dots at the bottom of the main vertical line
        canvas.drawLine(pointB.x, pointB.y + dotSpacing, pointB.x, pointB.y + dotSpacing * 2, linePaint);
        // Three dashes, each dotSpacing long and separated by dotSpacing gaps, end 6 × dotSpacing
        // below pointB; updateLayout adds that length to the scroll height.
        canvas.drawLine(pointB.x, pointB.y + dotSpacing * 3, pointB.x, pointB.y + dotSpacing * 4, linePaint);
        canvas.drawLine(pointB.x, pointB.y + dotSpacing * 5, pointB.x, pointB.y + dotSpacing * 6, linePaint);

        // Rows after the first get a branch that leaves the centre line at the vertical middle of
        // their icon, plus an arrowhead and the signal text.
        if (!isHyFiDeviceFirst) {
            // the horizontal line
            pointA.y = y + wiredSelectedHeight / 2;
            pointB.y = pointA.y;
            // The branch extends branchOffset plus 10dp from the centre towards the row's side.
            pointB.x = isLeftBranch ? pointA.x - branchOffset - dpToPx(10f) : pointA.x + branchOffset + dpToPx(10f);
            canvas.drawLine(pointA.x, pointA.y, pointB.x, pointB.y, linePaint);

            // the arrow
            Path arrowPath = new Path();
            // A filled triangle whose base is the branch end, 2 × arrowHalfHeight tall, pointing
            // further outwards by arrowLength.
            arrowPath.moveTo(pointB.x, pointB.y - arrowHalfHeight);
            arrowPath.lineTo(pointB.x, pointB.y + arrowHalfHeight);
            arrowPath.lineTo(isLeftBranch ? pointB.x - arrowLength : pointB.x + arrowLength, pointB.y);
            arrowPath.close();
            canvas.drawPath(arrowPath, linePaint);

            // Green when the PLC device reports a strong signal, red otherwise; both colours are
            // loaded in initPaints.
            setRatePaintColor(plcDevice.isStrongSignal());
            if (isLeftBranch) {
                valuePaint.setTextAlign(Paint.Align.LEFT);
                unitPaint.setTextAlign(Paint.Align.LEFT);
                int deviationRate = pointB.x + dpToPx(10f);
                int deviationUnit = pointB.y - dpToPx(4f);
                // On left rows the value starts 10dp inside the branch end towards the centre, 4dp
                // above the line, and the unit follows right after the value's measured width.
                canvas.drawText("" + (int) (1.0 * plcDevice.getSignal()), deviationRate, deviationUnit, valuePaint);

                canvas.drawText(unitText, deviationRate + valuePaint.measureText("" + (int) (1.0 * plcDevice.getSignal())), deviationUnit, unitPaint);
            } else {
                valuePaint.setTextAlign(Paint.Align.RIGHT);
                unitPaint.setTextAlign(Paint.Align.RIGHT);
                int deviationRate = pointB.x - dpToPx(10f);
                int deviationUnit = pointB.y - dpToPx(4f);
                // Right rows are right-aligned, so the unit is drawn first at the anchor and the
                // value ends unitWidth to its left.
                canvas.drawText(unitText, deviationRate, deviationUnit, unitPaint);

                canvas.drawText("" + (int) (1.0 * plcDevice.getSignal()), deviationRate - unitWidth, deviationUnit, valuePaint);
            }
        }
    }

    private void measureIcons() {
        // Runs after loadBitmaps in init, because it reads the decoded icon sizes.
        paddings = new int[] { dpToPx(horizontalPadding), dpToPx(topPadding), dpToPx(horizontalPadding), dpToPx(bottomPadding) };
        scrollOffset = 0;
        wiredNormalWidth = wiredNormalIcon.getWidth();
        wiredNormalHeight= wiredNormalIcon.getHeight();
        wiredSelectedWidth = wiredSelectedIcon.getWidth();
        wiredSelectedHeight = wiredSelectedIcon.getHeight();
    }
    private void initPaints(Resources resources) {
        labelPaint = new Paint();
        labelPaint.setTextSize(dpToPx(labelTextSize));
        labelPaint.setColor(resources.getColor(R.color.comm_blue));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The width of "00" in the label paint serves as the vertical margin around icons and
        // labels.
        labelWidth = (int)labelPaint.measureText("00");

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(dpToPx(lineWidth));
        linePaint.setColor(resources.getColor(R.color.data_rate_line_blue));
        arrowHalfHeight = dpToPx(4f) / 2;
        arrowLength = dpToPx(4f);
        redColor = resources.getColor(R.color.data_rate_red);
        greenColor = resources.getColor(R.color.data_rate_green);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valuePaint.setTextSize(dpToPx(valueTextSize));
        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        unitPaint.setTextSize(dpToPx(unitTextSize));
        unitText = resources.getString(R.string.data_rate_unit);
        // Cached so that right-aligned values can be placed left of the unit without measuring
        // again.
        unitWidth = (int) unitPaint.measureText(unitText);
    }

    private void updateLayout() {
        // Called from onDraw on every frame, because every position here depends on the canvas
        // width and height.
        firstItemX = (viewWidth - wiredNormalWidth) / 2;
        leftItemX = paddings[0];
        rightItemX = viewWidth - paddings[2] - wiredSelectedWidth;
        itemSpacing = labelWidth + wiredSelectedHeight - dpToPx(26f);
        firstSpacing = labelWidth + wiredNormalHeight + itemSpacing - dpToPx(26f);
        centerX = viewWidth / 2;
        // Example: width 1080, icons 150 wide, paddings 84 each and 40dp = 120 gives (1080 - 300 -
        // 168 - 120) / 2 = 246.
        branchOffset = (viewWidth - wiredSelectedWidth * 2 - paddings[0] - paddings[2] - dpToPx(40f)) / 2;

        maxScroll = 0;
        if (deviceList != null && deviceList.size() > 0) {
            // the max scroll offset is the total height of device except the height of one screen
            int totalHeight = firstSpacing + itemSpacing * deviceList.size() + 2 * paddings[1] + dotSpacing * 6;
            if (totalHeight > viewHeight) {
                // This equals totalHeight - viewHeight: for 2500 and 1000 it is (2 - 1) × 1000 +
                // 500 = 1500.
                maxScroll = (totalHeight / viewHeight - 1) * viewHeight + totalHeight % viewHeight;
            }
        }
    }

    private void postRedraw() {
        // Queues postInvalidate on the handler; onDraw then recomputes the layout and draws with
        // the current scrollOffset.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataRateView.this.postInvalidate();
            }
        });
    }

    private void setRatePaintColor(boolean isStrongSignal) {
        int colorResource = isStrongSignal ? greenColor : redColor;
        valuePaint.setColor(colorResource);
        unitPaint.setColor(colorResource);
    }

    /**
     * Rounds to the nearest pixel: 4dp at density 2.625 gives 10.5 + 0.5 = 11.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height come from the canvas, so the layout always matches the surface being
        // drawn.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        updateLayout();

        drawDeviceList(canvas, deviceList, scrollOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.verbose(TAG, "onMeasure");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down records the start, Move scrolls by the finger's travel, and every other action goes
        // to View.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            currentTouchY = event.getY();
            float offsetY = currentTouchY - lastTouchY;
            if (offsetY != 0) {
                // Moving the finger down raises the offset towards 0: from -100, a 30px drag down
                // gives -70; with maxScroll 1500, -1520 is clamped to -1500.
                scrollOffset += (int)offsetY;
                // handle the top and bottom edges
                if (scrollOffset >= 0) {
                    scrollOffset = 0;
                } else {
                    int backScrolledHeight = Math.abs(scrollOffset);
                    if (backScrolledHeight > maxScroll) {
                        scrollOffset = -maxScroll;
                    }
                }
                postRedraw();
            }
            lastTouchY = currentTouchY;
        } else {
            return super.onTouchEvent(event);
        }
        // Consuming Down keeps Move events coming to this view.
        return true;
    }

    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
        // New data always starts at the top.
        scrollOffset = 0;
        postRedraw();
    }

}
