/*
 * The panel used for every menu, text screen and message box. It holds a title, a fixed number of
 * item slots and the two soft-key marks that activate hands to Platform. handleKey turns keys and
 * soft commands into one event, which the next tick returns: {1, command} for a chosen entry and
 * {0, command} for a soft command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dispatcher {
	public int width;
	public int height;
	public int returnScreen;
	/**
	 * The focused slot.
	 */
	public int chosen = 0;

	/**
	 * 0 a list of choosable entries, 1 a text panel, 2 a message box.
	 */
	private int kind;
	private String title;
	private Image titleImage;
	/**
	 * Per slot: 0 a choosable entry, 1 a text or picture, -1 an empty slot.
	 */
	private int[] itemType;
	private String[] itemText;
	private Image[] itemImage;
	private int[] itemCommand;
	private int[] itemFlag;
	/**
	 * The commands on the left (0) and right (1) soft key, -1 for none.
	 */
	private int[] marks;
	/**
	 * The first row shown on a text panel or message box.
	 */
	private int scroll = 0;
	private int[] event;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public final void setArea(int kind, int slots, int width, int height, int style, int returnScreen) {
		this.kind = kind;
		this.width = width;
		this.height = height;
		this.returnScreen = returnScreen;
		itemType = new int[slots];
		itemText = new String[slots];
		itemImage = new Image[slots];
		itemCommand = new int[slots];
		itemFlag = new int[slots];
		removeAll();
		if (kind == 0) {
			marks = new int[]{0, 5};
		} else if (kind == 1) {
			marks = new int[]{-1, 5};
		} else {
			marks = new int[]{1, -1};
		}
	}

	public final void setTitle(String text, Image image, int style) {
		title = text;
		titleImage = image;
	}

	/**
	 * Puts an item in slot id, replacing what was there. With type 1 and no text, the item is the
	 * picture imageId.
	 */
	public final void addItem(int id, int type, String text, int imageId, int command) {
		itemType[id] = type;
		itemText[id] = text;
		itemImage[id] = imageId == -1 ? null : Platform.loadImage(imageId);
		itemCommand[id] = command;
		itemFlag[id] = 0;
	}

	public final void setItemFlag(int id, int flag) {
		itemFlag[id] = flag;
	}

	public final void removeAll() {
		for (int i = 0; i < itemType.length; ++i) {
			itemType[i] = -1;
		}
	}

	public final void setMark(int command, int side) {
		marks[side] = command;
	}

	public final void activate() {
		Platform.clearCommands();
		for (int side = 0; side < 2; ++side) {
			if (marks[side] != -1) {
				Platform.setCommand(marks[side], 0);
			}
		}
	}

	/**
	 * Back to the top: the first entry is focused and a text is shown from its first line.
	 */
	public final void refresh() {
		scroll = 0;
		chosen = 0;
		for (int i = itemType.length - 1; i >= 0; --i) {
			if (itemType[i] == 0) {
				chosen = i;
			}
		}
	}

	public final void setChosen(int slot) {
		chosen = slot;
	}

	public final void handleKey(int key, int type) {
		if (type == 3) {
			if (key == 0 && kind == 0) {
				event = new int[]{1, itemCommand[chosen]};
			} else {
				event = new int[]{0, key};
			}
			return;
		}
		int action = Platform.mapKey(key);
		if (action == Canvas.KEY_NUM5) {
			if (kind == 0) {
				event = new int[]{1, itemCommand[chosen]};
			} else if (marks[0] != -1) {
				event = new int[]{0, marks[0]};
			}
		} else if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
			int step = action == Canvas.KEY_NUM2 ? -1 : 1;
			if (kind != 0) {
				scroll = Math.max(0, scroll + step);
				return;
			}
			int n = itemType.length;
			for (int i = 1; i < n; ++i) {
				int slot = ((chosen + i * step) % n + n) % n;
				if (itemType[slot] == 0) {
					chosen = slot;
					return;
				}
			}
		}
	}

	public final int[] tick(int dt) {
		int[] e = event;
		event = null;
		return e;
	}

	/**
	 * Draws the title, then the items as rows from the top of the area: an entry is one row with
	 * its icon, a text gives one row per wrapped line. A list scrolls to keep the focused entry in
	 * view; a message box is framed and centres its rows.
	 */
	public final void draw(Graphics g, int x, int y) {
		int top = y + 2;
		int bottom = y + height - 2;
		if (kind == 2) {
			g.setColor(16777215);
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
			g.setColor(0);
			g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, 10, 10);
			top += 4;
			bottom -= 4;
		}
		if (titleImage != null) {
			g.drawImage(titleImage, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			top += titleImage.getHeight() + 2;
		} else if (title != null) {
			g.setColor(0);
			g.setFont(titleFont);
			g.drawString(title, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			top += titleFont.getHeight() + 4;
		}
		// One row per entry, wrapped line or picture: {slot, String or Image}.
		Vector rows = new Vector();
		int chosenRow = 0;
		for (int i = 0; i < itemType.length; ++i) {
			if (itemType[i] == 0) {
				if (i == chosen) {
					chosenRow = rows.size();
				}
				rows.addElement(new Object[]{new Integer(i), itemText[i]});
			} else if (itemType[i] == 1 && itemText[i] == null && itemImage[i] != null) {
				rows.addElement(new Object[]{new Integer(i), itemImage[i]});
			} else if (itemType[i] == 1 && itemText[i] != null) {
				String[] lines = wrapText(itemText[i], font, width - 12);
				for (int l = 0; l < lines.length; ++l) {
					rows.addElement(new Object[]{new Integer(i), lines[l]});
				}
			}
		}
		int[] heights = new int[rows.size()];
		for (int r = 0; r < heights.length; ++r) {
			Object[] row = (Object[]) rows.elementAt(r);
			int slot = ((Integer) row[0]).intValue();
			heights[r] = font.getHeight() + 2;
			if (row[1] instanceof Image) {
				heights[r] = ((Image) row[1]).getHeight() + 2;
			} else if (itemType[slot] == 0) {
				heights[r] = Math.max(font.getHeight(), itemImage[slot] == null ? 0 : itemImage[slot].getHeight()) + 6;
			}
		}
		// The first row shown: the focused entry stays in view on a list; a text stops scrolling
		// once its last row is in view.
		int first = 0;
		if (kind == 0) {
			while (first < chosenRow && sum(heights, first, chosenRow + 1) > bottom - top) {
				++first;
			}
		} else {
			while (first < heights.length && sum(heights, first, heights.length) > bottom - top) {
				++first;
			}
			scroll = Math.min(scroll, first);
			first = scroll;
		}
		int shown = sum(heights, first, heights.length);
		if (kind == 2 && shown < bottom - top) {
			top += (bottom - top - shown) / 2;
		}
		g.setFont(font);
		for (int r = first; r < heights.length && top + heights[r] <= bottom; ++r) {
			Object[] row = (Object[]) rows.elementAt(r);
			int slot = ((Integer) row[0]).intValue();
			if (row[1] instanceof Image) {
				g.drawImage((Image) row[1], x + width / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
			} else if (itemType[slot] == 0) {
				if (slot == chosen) {
					g.setColor(16777215);
					g.fillRect(x + 4, top + 1, width - 8, heights[r] - 2);
					g.setColor(0);
					g.drawRect(x + 4, top + 1, width - 9, heights[r] - 3);
				}
				int textX = x + 8;
				if (itemImage[slot] != null) {
					g.drawImage(itemImage[slot], textX, top + heights[r] / 2, Graphics.VCENTER | Graphics.LEFT);
					textX += itemImage[slot].getWidth() + 4;
				}
				g.setColor(itemFlag[slot] == 1 ? 8421504 : 0);
				g.drawString((String) row[1], textX, top + (heights[r] - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(0);
				if (kind == 2) {
					g.drawString((String) row[1], x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString((String) row[1], x + 6, top, Graphics.TOP | Graphics.LEFT);
				}
			}
			top += heights[r];
		}
	}

	private static int sum(int[] values, int from, int to) {
		int total = 0;
		for (int i = from; i < to; ++i) {
			total += values[i];
		}
		return total;
	}

	/**
	 * Splits text into lines that fit width, at spaces and at the two characters \n that the texts
	 * use for a line break. A word wider than width keeps a line of its own.
	 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf("\\n", start);
			String paragraph = end == -1 ? text.substring(start) : text.substring(start, end);
			String line = "";
			int i = 0;
			while (i <= paragraph.length()) {
				int space = paragraph.indexOf(' ', i);
				if (space == -1) {
					space = paragraph.length();
				}
				String word = paragraph.substring(i, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				i = space + 1;
			}
			lines.addElement(line);
			if (end == -1) {
				break;
			}
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * A vertical gradient from topColour to bottomColour in bands of step pixels.
	 */
	public static void drawBackground(Graphics g, int x, int y, int w, int h, int topColour, int bottomColour, int step) {
		for (int i = 0; i < h; i += step) {
			int colour = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = topColour >> shift & 255;
				int to = bottomColour >> shift & 255;
				colour |= from + (to - from) * i / h << shift;
			}
			g.setColor(colour);
			g.fillRect(x, y + i, w, step);
		}
	}
}
