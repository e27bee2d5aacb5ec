/*
 * Derives task progress text from counters stored in the bag. resolveValue formats fractions and
 * percentages for synthetic keys and builds an "info" block from a history of finished steps.
 * After storing a counter, the int setter rewrites the dependent derived keys, so their views are
 * notified and resolve again. The String setter archives each replaced "curdowninfo" step into
 * infoLines before refreshing "info". Keys not handled here fall back to GameEntity.resolveValue.
 */
package com.game.base;

import com.game.core.Strings;
import com.cyvetra.util.Utils;

import java.util.ArrayList;

public final class TaskInfo extends GameEntity {
	private ArrayList infoLines = new ArrayList();
	@Override
	public final Object resolveValue(String key) {
		Object result = null;
		// Shows the current step as one-based: dtcprocess 2 and dtprocess 5 give "3/5". A total of
		// zero or less counts as 1.
		if ("cmbtpro".equals(key)) {
			int p = getInt2("dtcprocess");
			int tp = getInt2("dtprocess");
			if (tp <= 0) {
				tp = 1;
			}
			result = "" + (p + 1) + '/' + tp;
		} else if ("cmbjpro".equals(key)) {
			int c = getInt2("dtfcprocess");
			int r = getInt2("dtftprocess");
			result = "" + c + '/' + r;
		} else if ("tolbarvl".equals(key)) {
			int c = getInt2("dtcprocess");
			int r = getInt2("dtprocess");
			if (r <= 0) {
				r = 1;
			}
			if (c > r) {
				c = r;
			} else if (c < r) {
				c += 1;
			}
			result = "" + (c * 100 / r) + '%';
		} else if ("info".equals(key)) {
			String t = getText("curdowninfo");
			if (Utils.isNullOrEmpty(t) && infoLines.size() == 0) {
				result = "";
			} else if (infoLines.size() == 0) {
				result = Strings.get("STR_DO_NOW") + getText("curdowninfo");
			} else {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < infoLines.size(); i ++) {
					String s = (String) infoLines.get(i);
					buf.append(s);
					if (i < infoLines.size() - 1) {
						buf.append("<br/>");
					}
				}
				if (Utils.isNullOrEmpty(t)) {
					return buf.toString();
				}
				buf.append("<br/>").append(Strings.get("STR_DO_NOW")).append(t);
				result = buf.toString();
			}
		} else if ("barvl".equals(key)) {
			int c = getInt2("dtfcprocess");
			int r = getInt2("dtftprocess");
			if (r <= 0) {
				r = 1;
			}
			if (c > r) {
				c = r;
			}
			result = "" + (c * 100 / r) + '%';
		} else if ("totalprotx".equals(key)) {
			int c = getInt2("dtcprocess");
			int r = getInt2("dtprocess");
			if (r <= 0) {
				r = 1;
			}
			if (c > r) {
				c = r;
			} else if (c < r) {
				c += 1;
			}
			// The label prefix is the stored totalprotx text, which is why the int setter rewrites
			// that key with its own value rather than an empty string.
			result = getText("totalprotx") + ":" + c + "/" + r;
		} else if ("pect".equals(key)) {
			int c = getInt2("curprocess");
			int r = getInt2("totalprocess");
			if (r <= 0) {
				r = 1;
			}
			if (c > r) {
				c = r;
			}
			result = "" + (c * 100 / r) + '%';
		} else {
			result = super.resolveValue(key);
		}
		return result;
	}
	@Override
	public final void setProperty(String key, int value) {
		super.setProperty(key, value);
		// Writes empty placeholders to fire change notifications for derived keys. These nested
		// calls go to the String overload below, which does extra work only for curdowninfo.
		if ("dtcprocess".equals(key) || "dtprocess".equals(key)) {
			setProperty("cmbtpro", "");
			setProperty("totalprotx", getText("totalprotx"));
			setProperty("tolbarvl", "");
		} else if ("dtfcprocess".equals(key) || "dtftprocess".equals(key)) {
			setProperty("cmbjpro", "");
			setProperty("barvl", "");
		} else if ("curprocess".equals(key) || "totalprocess".equals(key)) {
			setProperty("pect", "");
		}
	}
	@Override
	public final void setProperty(String key, String value) {
		// The previous value must be read before super overwrites it.
		String oldValue = getText(key);
		super.setProperty(key, value);
		if ("curdowninfo".equals(key)) {
			if (!Utils.isNullOrEmpty(oldValue) && !oldValue.equals(value)) {
				if (!Utils.isNullOrEmpty(oldValue)) {
					// Drops the oldest line once more than six are held, so the history never
					// exceeds seven lines; each archived step is shown as finished with ": 100%".
					if (infoLines.size() > 6) {
						infoLines.remove(0);
					}
					infoLines.add(oldValue + ": " + "100%");
				}
			}
			setProperty("info", "");
		}
	}
}
