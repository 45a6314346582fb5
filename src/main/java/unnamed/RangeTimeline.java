/*
 * Keeps time regions sorted by start and answers queries for a playback time: which regions are
 * active, where the next boundary falls, where the last boundary lay, and which regions have
 * ended. The early breaks in the query loops rely on the start order that addRegion keeps.
 */
package unnamed;

import androidx.media3.common.C;
import com.google.common.base.Preconditions;
import java.util.ArrayList;

// C.TIME_UNSET marks an unset time.
public final class RangeTimeline implements RegionResolver {
	/**
	 * Sorts active regions by RegionKey(1) first and by RegionKey(2) second before their content
	 * is returned.
	 */
	public static final CombinedOrder ORDER;
	public final ArrayList regions = new ArrayList<>();

	static {
		ORDER = new CombinedOrder(new KeyOrder(new RegionKey(1), SortOrder.PRIMARY), new KeyOrder(new RegionKey(2), SortOrder.SECONDARY));
	}


	@Override
	public long getNextBoundary(long timeUs) {
		long next = C.TIME_UNSET;
		for (int i = 0; i < this.regions.size(); i++) {
			long start = ((Bounds) this.regions.get(i)).start;
			var end = ((Bounds) this.regions.get(i)).end;
			if (timeUs < start) {
				if (next == C.TIME_UNSET) {
					next = start;
				} else {
					next = Math.min(next, start);
				}
				// Because starts are sorted, no later region can begin sooner.
				break;
			}
			if (timeUs < end) {
				if (next == C.TIME_UNSET) {
					next = end;
				} else {
					next = Math.min(next, end);
				}
			}
		}

		if (next != C.TIME_UNSET) {
			return next;
		}
		return Long.MIN_VALUE;
	}

	@Override
	public boolean addRegion(Bounds region, long timeUs) {
		Preconditions.checkArgument(region.start != C.TIME_UNSET);
		Preconditions.checkArgument(region.duration != C.TIME_UNSET);

		// Reports whether the new region already covers timeUs.
		boolean active = timeUs >= region.start && timeUs < region.end;
		// Scanning from the tail inserts the region after the last one with an equal or smaller
		// start. Equal starts keep their arrival order, and regions that arrive in order cost one
		// step each.
		int i = this.regions.size() - 1;
		while (true) {
			if (i < 0) {
				this.regions.add(0, region);
				break;
			}
			if (region.start >= ((Bounds) this.regions.get(i)).start) {
				this.regions.add(i + 1, region);
				break;
			}

			--i;
		}

		return active;
	}

	@Override
	public FrozenList getAdjustedRegions(long timeUs) {
		// Empty when no region has started yet. Otherwise it gathers the regions covering timeUs
		// and stops at the first region that starts later.
		if (!this.regions.isEmpty() && timeUs >= ((Bounds) this.regions.get(0)).start) {
			ArrayList activeRegions = new ArrayList();

			for (int j = 0; j < this.regions.size(); ++j) {
				Bounds region = (Bounds) this.regions.get(j);
				if (timeUs >= region.start && timeUs < region.end) {
					activeRegions.add(region);
				}

				if (timeUs < region.start) {
					break;
				}
			}

			var sortedRegions = FrozenList.sortedCopyOf(activeRegions, ORDER);
			var builder = FrozenList.builder();
			for (int i = 0; i < sortedRegions.size; i++) {
				builder.add(((Bounds) sortedRegions.get(i)).content);
			}

			return builder.build();
		}

		return ArrayFrozenList.EMPTY;
	}

	@Override
	public void clear() {
		this.regions.clear();
	}

	@Override
	public long getPreviousEnd(long timeUs) {
		if (!this.regions.isEmpty() && timeUs >= ((Bounds) this.regions.get(0)).start) {
			// Finds the latest boundary at or before timeUs: an ended region gives its end, an
			// active one its start. For regions [0,10) and [12,20) at time 15, the result is 12.
			long previousEnd = ((Bounds) this.regions.get(0)).start;
			for (int i = 0; i < this.regions.size(); ++i) {
				long start = ((Bounds) this.regions.get(i)).start;
				long end = ((Bounds) this.regions.get(i)).end;
				if (end <= timeUs) {
					previousEnd = Math.max(previousEnd, end);
					continue;
				}

				if (start <= timeUs) {
					previousEnd = Math.max(previousEnd, start);
					continue;
				}
				break;
			}

			return previousEnd;
		}
		return C.TIME_UNSET;
	}

	@Override
	public void removeEnded(long timeUs) {
		for (int i = 0; i < this.regions.size(); i++) {
			long start = ((Bounds) this.regions.get(i)).start;
			// A region is dropped only once timeUs is strictly past its end. The i-- step revisits
			// the slot that the next region moved into.
			if (timeUs > start && timeUs > ((Bounds) this.regions.get(i)).end) {
				this.regions.remove(i);
				i--;
			} else if (timeUs < start) {
				break;
			}
		}
	}

}
