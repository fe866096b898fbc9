/*
 * Arranges a container's children in one row when orientation is 1 and in one column for any other
 * value, with a fixed gap between neighbours and the container's padding around them. Both measure
 * and layout first call measureWidths or measureHeights, which fill the sizes array with each
 * child's extent along the main axis, and then read sizes[i] per child. The two calls must
 * therefore run for the same container in the same call. A child's main-axis size comes from its
 * widthMode or heightMode: 0 is a fixed value, 1 is a percentage of the available length, and 2 is
 * a fill. A fill with weight 0 gets a measured even share, and a positive weight gets a
 * proportional part of what is left.
 */
package net.brinevio.reaper.game;

import mojo.Rect;

/**
 * Stack widgets next to or below each other.
 */
public final class BoxLayout extends Layout {
    /**
     * Shared by every BoxLayout as the output of measureChild. Each result is read right after the
     * call that wrote it, before the next measureChild overwrites it.
     */
    private static final Rect scratchPoint = new Rect();

    private int gap;
    /**
     * 1 lays children out horizontally; every other value takes the vertical branches.
     */
    private int orientation;
    /**
     * Main-axis extent of each child from the most recent measureWidths or measureHeights call. It
     * grows to fit the child count and is never shrunk, so entries past the current count are left
     * over from earlier containers.
     */
    private int[] sizes;

    /**
     * The argument is not read; this constructor gives a horizontal row with a gap of 40.
     */
    public BoxLayout(final int a) {
        orientation = 1;
        sizes = new int[0];
        gap = 40;
    }

    public BoxLayout(final int gap, final int orientation) {
        this.gap = gap;
        this.orientation = orientation;

        sizes = new int[0];
    }

    @Override
    public final void measure(final Container container, final Rect size,
                              final int width, final int height) {
        // Returning here keeps gap * (childCount - 1) from going negative for zero children.
        if (container.isEmpty()) {
            size.left = 0;
            size.top = 0;
            return;
        }

        if (orientation == 1) {
            final int childCount = container.getChildCount();
            // For example, three children with gap 10 reserve 20, which is removed from the width
            // before the children share it.
            final int gaps = gap * (childCount - 1);
            final int usedWidth =
                measureWidths(container, width - gaps, height);

            final Rect pt = scratchPoint;
            int childHeight = 0;
            for (int i = 0; i < childCount; ++i) {
                final Widget widget = container.getChild(i);
                // On the cross axis, each child is measured at its main-axis size from sizes[i]
                // with the full height, and the tallest child sets the row height.
                measureChild(widget, pt, sizes[i], height);
                childHeight = Math.max(childHeight, pt.top);
            }

            // Reported width adds the gaps back onto the children's widths, so it can be smaller
            // than the offered width when fills do not use all of it.
            size.left = usedWidth + gaps;
            size.top = childHeight;
        } else {
            final int childCount = container.getChildCount();
            final int gapCount = childCount - 1;
            final int gaps = gap * gapCount;
            // The vertical case mirrors the horizontal one: gaps come off the height, and the
            // widest child sets the column width.
            final int usedHeight =
                measureHeights(container, width, height - gaps);

            final Rect pt = scratchPoint;
            int childWidth = 0;
            for (int i = 0; i < childCount; ++i) {
                final Widget widget = container.getChild(i);
                measureChild(widget, pt, width, sizes[i]);
                childWidth = Math.max(childWidth, pt.left);
            }

            size.left = childWidth;
            size.top = usedHeight + gaps;
        }
    }

    @Override
    public final void layout(final Container container) {
        if (container.isEmpty()) {
            return;
        }

        if (orientation == 1) {
            final int childCount = container.getChildCount();
            final int gaps = gap * (childCount - 1);
            final LayoutParams padding = container.layoutParams;
            int x = container.x + padding.paddingLeft;
            int y = container.y + padding.paddingTop;
            // Every child gets the full inner height; only the main-axis width differs per child.
            final int elementHeight = container.height - padding.paddingTop - padding.paddingBottom;
            // Re-running the width pass against the container's real inner width means layout does
            // not depend on any earlier measure call.
            measureWidths(container, container.width - padding.paddingLeft
                - padding.paddingRight - gaps, elementHeight);

            for (int i = 0; i < childCount; ++i) {
                final Widget widget = container.getChild(i);

                final int width = sizes[i];
                final int xOffset = 0;
                placeChild(widget, x + xOffset, y, width, elementHeight);
                // Advance past this child and one gap; with x starting at 5, widths 50 and 56 and
                // gap 10, children start at 5 and 65.
                x += gap + width;
            }
        } else {
            final int childCount = container.getChildCount();
            final int gaps = gap * (childCount - 1);
            final LayoutParams padding = container.layoutParams;
            final int elementWidth = container.width - padding.paddingLeft - padding.paddingRight;
            int x = container.x + padding.paddingLeft;
            int y = container.y + padding.paddingTop;
            // Vertical case: each child is given the full inner width and its own height from
            // sizes, and y advances by height plus gap.
            measureHeights(container, elementWidth, container.height
                - padding.paddingTop - padding.paddingBottom - gaps);

            for (int i = 0; i < childCount; ++i) {
                final Widget widget = container.getChild(i);

                final int height = sizes[i];
                final int xOffset = 0;
                placeChild(widget, x + xOffset, y, elementWidth, height);
                y += gap + height;
            }
        }
    }

    /**
     * Works in three passes: fixed and percentage children first, then zero-weight fills measured
     * one at a time, then weighted fills splitting whatever is left. Weighted fills therefore only
     * get space the others did not use. The return value is the total width used, excluding gaps.
     * Example: width 280 with fixed 50, percentage 20 (56), and fills of weight 1 and 3 leaves
     * 174, split as 1*174/4 = 43 and 3*174/4 = 130.
     */
    private int measureWidths(final Container container, final int width,
                                final int height) {
        final int childCount = container.getChildCount();
        if (sizes.length < childCount) {
            sizes = new int[childCount];
        }

        int fillCellCount = 0;
        int totalFillWeightY = 0;
        int usedWidth = 0;

        // Go through rows and find out how much space they need
        for (int i = 0; i < childCount; ++i) {
            final LayoutParams cellParams =
                container.getChild(i).layoutParams;

            final int paramTypeY = cellParams.widthMode;
            final int paramSizeY = cellParams.widthValue;

            switch (paramTypeY) {
            case 0:
                sizes[i] = paramSizeY;
                usedWidth += sizes[i];
                break;

            case 1:
                // The percentage is of the width passed in, which in measure and layout already
                // has the gaps removed.
                final int percentage = paramSizeY * width / 100;
                sizes[i] = percentage;
                usedWidth += sizes[i];
                break;

            // Positive weights are summed for the last pass; weight-0 fills are only counted here
            // and sized in the next pass.
            case 2:
                totalFillWeightY += paramSizeY;
                if (paramSizeY == 0) {
                    fillCellCount++;
                }
                break;
            }
        }

        if (fillCellCount > 0) {
            final int remainingY = width - usedWidth;
            final int fillCellWidth =
                fillCellCount > 0 ? remainingY / fillCellCount : 0;
            // numAssigned counts the fill cells seen so far (starting at 1), so the offer to each
            // is its cumulative share minus what earlier fills took.
            int numAssigned = 1;

            // Each fill cell may grow up to its cumulative share
            int elementWidth = 0;
            for (int i = 0; i < childCount; ++i) {
                final LayoutParams cellParams =
                    container.getChild(i).layoutParams;

                final int paramTypeX = cellParams.widthMode;
                final int paramSizeX = cellParams.widthValue;

                if (paramTypeX == 2 && paramSizeX == 0) {
                    final int[] aggregateArray = sizes;
                    final Widget fillWidget = container.getChild(i);
                    final Rect aggregatePointTL = scratchPoint;
                    // Example: with 200 left and two weight-0 fills, the share is 100. The first
                    // fill is offered 100 and reports 60, so the second is offered 2*100 - 60 =
                    // 140.
                    measureChild(fillWidget, aggregatePointTL, numAssigned
                        * fillCellWidth - elementWidth, height);
                    // The measured width is stored, not the offer, so a fill narrower than its
                    // share passes the unused space on to later fills.
                    aggregateArray[i] = aggregatePointTL.left;
                    elementWidth += sizes[i];
                    ++numAssigned;
                }
            }
            usedWidth += elementWidth;
        }

        if (totalFillWeightY > 0) {
            // This remainder also includes any space the weight-0 fills did not claim.
            final int remainingY = width - usedWidth;

            // Assign fill values for the children
            for (int i = 0; i < childCount; ++i) {
                final LayoutParams cellParams =
                    container.getChild(i).layoutParams;

                final int paramTypeX = cellParams.widthMode;
                final int paramSizeX = cellParams.widthValue;

                if (paramTypeX == 2 && paramSizeX != 0) {
                    final int percentage =
                        paramSizeX * remainingY / totalFillWeightY;
                    sizes[i] = percentage;
                    usedWidth += sizes[i];
                }
            }
        }

        return usedWidth;
    }

    /**
     * Same three passes as measureWidths but on heights. Percentages are of the given height, and
     * weight-0 fills are measured with the full width and their cumulative share of the height.
     */
    private int measureHeights(final Container container, final int width,
                                  final int height) {
        final int childCount = container.getChildCount();
        if (sizes.length < childCount) {
            sizes = new int[childCount];
        }

        int fillCellCount = 0;
        int fillWeightY = 0;
        int usedHeight = 0;

        // Go through rows and find out how much space they need
        for (int i = 0; i < childCount; ++i) {
            final LayoutParams cellParams =
                container.getChild(i).layoutParams;

            final int paramTypeY = cellParams.heightMode;
            final int paramSizeY = cellParams.heightValue;

            switch (paramTypeY) {
            case 0:
                sizes[i] = paramSizeY;
                usedHeight += sizes[i];
                break;

            case 1:
                sizes[i] = paramSizeY * height / 100;
                usedHeight += sizes[i];
                break;

            case 2:
                fillWeightY += paramSizeY;
                if (paramSizeY == 0) {
                    fillCellCount++;
                }
                break;
            }
        }

        if (fillCellCount > 0) {
            final int usedY = height - usedHeight;
            final int fillCellHeight =
                fillCellCount > 0 ? usedY / fillCellCount : 0;
            int numAssigned = 1;

            // Each fill cell may grow up to its cumulative share
            int elementHeight = 0;
            for (int i = 0; i < childCount; ++i) {
                final LayoutParams cellParams =
                    container.getChild(i).layoutParams;

                final int paramTypeY = cellParams.heightMode;
                final int paramSizeY = cellParams.heightValue;

                if (paramTypeY == 2 && paramSizeY == 0) {
                    final int[] newArray = sizes;
                    final Widget fillWidget = container.getChild(i);
                    final Rect aggregatePointTL = scratchPoint;
                    // As in measureWidths, each weight-0 fill is offered numAssigned shares minus
                    // the height already taken by earlier fills.
                    measureChild(fillWidget, aggregatePointTL, width, numAssigned
                        * fillCellHeight - elementHeight);
                    // The measured height (top) is kept, not the offer.
                    newArray[i] = aggregatePointTL.top;

                    elementHeight += sizes[i];
                    ++numAssigned;
                }
            }

            usedHeight += elementHeight;
        }

        if (fillWeightY > 0) {
            final int remainingY = height - usedHeight;

            // Assign fill values for the children
            for (int i = 0; i < childCount; ++i) {
                final LayoutParams cellParams =
                    container.getChild(i).layoutParams;

                final int cellEntryY = cellParams.heightMode;
                final int cellSizeY = cellParams.heightValue;

                // Weighted fills split what is left in proportion to weight; integer division can
                // leave a few pixels unassigned.
                if (cellEntryY == 2 && cellSizeY != 0) {
                    final int percentage =
                        cellSizeY * remainingY / fillWeightY;
                    sizes[i] = percentage;
                    usedHeight += sizes[i];
                }
            }
        }

        return usedHeight;
    }
}
