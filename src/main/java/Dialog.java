import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one on-screen box of every screen: a list, a message with an image, or a paged text. One box
 * is open at a time and all state is static. Colours come from the menu script's table values:
 * 1..3 background, border and text of mode 0, 4..6 those of mode 1, 7 the highlighted row, 8 rows
 * that are not available and 9 the title. A text box that `open` opens while a level runs (phase 1)
 * is the level's own; its place, mode, title and text are kept in the saved fields until a `close`
 * while the level runs. Texts opened from the menu neither replace nor clear them.
 */
public final class Dialog {
	public static boolean hasSavedImage;
	public static Image savedImage;
	public static int savedSelection;
	public static int savedMode;
	public static int savedX;
	public static int savedY;
	public static int savedWidth;
	public static int savedHeight;
	public static String savedText;
	private static int[] table = new int[10];
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static boolean visible;
	private static boolean savedBoxOpen;
	private static Image image;
	private static int title;
	private static int mode;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	/**
	 * Row labels, icons and types while a list is open; null for a message or text box.
	 */
	private static String[] labels;
	private static Image[] icons;
	private static int[] types;
	private static int firstRow;
	private static String[] lines = new String[0];
	private static int page;

	private Dialog() {
	}

	public static void setTable(int[] values) {
		table = values;
	}

	public static void openList(int count, Image image, int titleId, int mode, int x, int y, int w, int h) {
		openImage(image, titleId, mode, x, y, w, h);
		labels = new String[count];
		icons = new Image[count];
		types = new int[count];
		firstRow = 0;
	}

	public static void setItem(int i, Image icon, String label, int type) {
		icons[i] = icon;
		labels[i] = label;
		types[i] = type;
	}

	public static void open(int x, int y, int w, int h, int alpha, int mode, int titleId) {
		openImage(null, titleId, mode, x, y, w, h);
		if (GameProgress.getPhase() != 1) {
			return;
		}
		savedSelection = titleId;
		savedMode = mode;
		savedX = x;
		savedY = y;
		savedWidth = w;
		savedHeight = h;
		savedText = null;
		hasSavedImage = true;
		savedBoxOpen = true;
	}

	public static void openImage(Image boxImage, int titleId, int boxMode, int x, int y, int w, int h) {
		visible = true;
		savedBoxOpen = false;
		image = boxImage;
		title = titleId;
		mode = boxMode;
		boxX = x;
		boxY = y;
		// -1 stands for the whole screen.
		boxWidth = w == -1 ? GameMIDlet.screenWidth : w;
		boxHeight = h == -1 ? GameMIDlet.screenHeight : h;
		labels = null;
		lines = new String[0];
		page = 0;
	}

	/**
	 * Breaks the text at each backslash-n pair and wraps its words to the box width.
	 */
	public static void setText(String text) {
		if (savedBoxOpen) {
			savedText = text;
		}
		java.util.Vector wrapped = new java.util.Vector();
		int width = boxWidth - 8;
		int start = 0;
		while (text != null && start <= text.length()) {
			int end = text.indexOf("\\n", start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			String paragraph = text.substring(start, end);
			int from = 0;
			while (from <= paragraph.length()) {
				int space = paragraph.indexOf(' ', from);
				if (space < 0) {
					space = paragraph.length();
				}
				String word = paragraph.substring(from, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					wrapped.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				from = space + 1;
			}
			wrapped.addElement(line);
			start = end + 2;
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		page = 0;
	}

	/**
	 * A list keeps GameProgress.selectedIndex in view; a message or text moves by `delta` pages.
	 */
	public static void moveSelection(int delta) {
		if (labels != null) {
			int rows = visibleRows();
			if (GameProgress.selectedIndex < firstRow) {
				firstRow = GameProgress.selectedIndex;
			} else if (GameProgress.selectedIndex >= firstRow + rows) {
				firstRow = GameProgress.selectedIndex - rows + 1;
			}
		} else {
			page += delta;
			if (page > pageCount() - 1) {
				page = pageCount() - 1;
			}
			if (page < 0) {
				page = 0;
			}
		}
	}

	public static boolean isAtEnd() {
		return page >= pageCount() - 1;
	}

	public static void close() {
		visible = false;
		savedBoxOpen = false;
		if (GameProgress.getPhase() == 1) {
			hasSavedImage = false;
		}
	}

	private static int contentTop() {
		int top = boxY + 4;
		if (title != -1) {
			top += font.getHeight() + 2;
		}
		if (image != null) {
			top += image.getHeight() + 2;
		}
		return top;
	}

	private static int visibleRows() {
		return Math.max(1, (boxY + boxHeight - 4 - contentTop()) / (font.getHeight() + 2));
	}

	private static int pageCount() {
		return Math.max(1, (lines.length + visibleRows() - 1) / visibleRows());
	}

	public static void paint(Graphics g) {
		if (!visible) {
			return;
		}
		int colours = mode == 0 ? 1 : 4;
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setFont(font);
		g.setColor(table[colours]);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(table[colours + 1]);
		g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		int rowHeight = font.getHeight() + 2;
		int y = boxY + 4;
		if (title != -1) {
			g.setColor(table[9]);
			g.drawString(StringTable.getString(title), boxX + (boxWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
			y += rowHeight;
		}
		if (image != null) {
			g.drawImage(image, boxX + (boxWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
		}
		y = contentTop();
		int rows = visibleRows();
		if (labels != null) {
			for (int i = firstRow; i < labels.length && i < firstRow + rows; i++, y += rowHeight) {
				if (labels[i] == null) {
					continue;
				}
				if (i == GameProgress.selectedIndex) {
					g.setColor(table[7]);
					g.fillRect(boxX + 2, y - 1, boxWidth - 4, rowHeight);
				}
				int x = boxX + 4;
				if (icons[i] != null) {
					g.drawImage(icons[i], x, y, Graphics.TOP | Graphics.LEFT);
					x += icons[i].getWidth() + 2;
				}
				g.setColor(types[i] == 2 ? table[8] : table[colours + 2]);
				g.drawString(labels[i], x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setColor(table[colours + 2]);
			for (int i = page * rows; i < lines.length && i < (page + 1) * rows; i++, y += rowHeight) {
				g.drawString(lines[i], boxX + 4, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
