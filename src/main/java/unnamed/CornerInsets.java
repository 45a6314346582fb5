/*
 * Widens a view's insets so its content clears the display's rounded corners. getRoundedCorners
 * reads the four corners from the root window insets. applyCornerInsets measures the view's
 * rectangle in the window and asks cornerInset how far each nearby corner's arc cuts in. It then
 * keeps the larger of that value and the base inset for each edge.
 */
package unnamed;

import android.graphics.Point;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

public abstract class CornerInsets {
	// 1 - sqrt(2)/2: share of the radius by which the arc stays clear of the corner along each axis at 45 degrees.
	public static final float CORNER_FACTOR = 1.0F - (float) Math.sqrt(2.0F) / 2.0F;

	public static final ArrayList getRoundedCorners(View view) {
		// Rounded corners are available in WindowInsets from API 31. Null is also returned when
		// the view is not attached and so has no root insets.
		if (Build.VERSION.SDK_INT < 31) {
			return null;
		} else {
			WindowInsets insets = view.getRootWindowInsets();
			if (insets == null) {
				return null;
			} else {
				List corners = new ArrayList(4);

				// Indexes 0 to 3 follow RoundedCorner's position constants: top-left, top-right,
				// bottom-right, bottom-left. An entry is null where the display has no rounded
				// corner.
				for (int i = 0; i < 4; ++i) {
					corners.add(insets.getRoundedCorner(i));
				}

				return new ArrayList(corners);
			}
		}
	}

	public static final EdgeInsets applyCornerInsets(View view, EdgeInsets baseInsets, ArrayList corners, InsetMode mode) {
		if (corners != null && mode != InsetMode.NONE && Build.VERSION.SDK_INT >= 31) {
			int[] position = new int[2];
			view.getLocationInWindow(position);
			float left = position[0];
			float top = position[1];
			float right = left + view.getWidth();
			float bottom = top + view.getHeight();
			// Caps each corner's overlap at half of the view's shorter side.
			float maxCornerInset = Math.min(view.getWidth(), view.getHeight()) / 2.0F;
			float c;
			float d;
			// VERTICAL mode takes top and bottom from the corners on those edges and keeps the base
			// left and right. Any other mode takes left and right and keeps the base top and bottom.
			if (mode == InsetMode.VERTICAL) {
				c = Math.max(baseInsets.bottom, Math.max(cornerInset(corners, left, right, top, bottom, maxCornerInset, 3), cornerInset(corners, left, right, top, bottom, maxCornerInset, 2)));
				d = Math.max(baseInsets.top, Math.max(cornerInset(corners, left, right, top, bottom, maxCornerInset, 0), cornerInset(corners, left, right, top, bottom, maxCornerInset, 1)));

				return EdgeInsets.copy(baseInsets, d, 0.0F, c, 0.0F, 10);
			} else {
				c = Math.max(baseInsets.left, Math.max(cornerInset(corners, left, right, top, bottom, maxCornerInset, 0), cornerInset(corners, left, right, top, bottom, maxCornerInset, 3)));
				d = Math.max(baseInsets.right, Math.max(cornerInset(corners, left, right, top, bottom, maxCornerInset, 1), cornerInset(corners, left, right, top, bottom, maxCornerInset, 2)));
				return EdgeInsets.copy(baseInsets, 0.0F, d, 0.0F, c, 5);
			}
		} else {
			return baseInsets;
		}
	}

	public static final float cornerInset(List corners, float left, float right, float top, float bottom, float maxCornerInset, int position) {
		RoundedCorner corner = (RoundedCorner) corners.get(position);
		if (corner == null) {
			return 0.0F;
		} else {
			float radius = corner.getRadius();
			Point center = corner.getCenter();
			float xInset;
			// xInset and yInset measure how far the view's edge sits inward from the arc's outer
			// edge on each axis.
			if (position != 0 && position != 3) {
				xInset = center.x + radius - right;
			} else {
				xInset = left - (center.x - radius);
			}

			float yInset;
			if (position != 0 && position != 1) {
				yInset = center.y + radius - bottom;
			} else {
				yInset = top - (center.y - radius);
			}

			// Example: a top-left corner with radius 100 and center (100,100), and a view at
			// window x 0, y 40, sized 300 by 500. The insets are 0 and 40, so the overlap is 60,
			// under the cap of 150. Times about 0.293, that gives about 17.6 before
			// MathUtils.round.
			float overlap = Math.max(Math.min(radius - Math.max(xInset, yInset), maxCornerInset), 0.0F);
			return MathUtils.round(overlap * CORNER_FACTOR);
		}
	}
}
