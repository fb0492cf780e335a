/*
 * Shows a stack of text lines that creep upward through a band starting at mid-screen, one pixel
 * every 100 ms. paint hands drawLines up to maxVisibleLines messages. drawLines moves scrollOffset
 * and draws the lines with shadows under a clip. Each time the offset sinks to the threshold
 * (screenHeight/2 - lineHeight), it drops the first message and adds lineHeight back, so the
 * remaining lines stay in place. Key input is ignored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatLog extends Widget {
	Vector messages;
	private Vector pendingLines;
	private int lineHeight;
	private String[] channelPrefixes = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
	private int maxVisibleLines;
	private int scrollOffset;
	private long lastScrollTime;

	public ChatLog(GameDisplay screen) {
		int[] colors = new int[]{0XFF0000, 0XFFFF00, 0X00FF00, 0X0000FF};
		maxVisibleLines = 8;
		messages = new Vector();
		pendingLines = new Vector();
		lineHeight = GameDisplay.fontHeight + 2;
		setSize(GameDisplay.screenWidth, GameDisplay.screenHeight);
		setPosition(0, 0);
		GameDisplay.font.stringWidth(channelPrefixes[0]);
	}

	public final void onKey(int key) {
	}

	private void drawLines(int startIndex, int count, Graphics graphics) {
		Object line = messages.elementAt(0);
		line = null;
		int drawX = posX + 10;
		// Threshold example: screenHeight 320 and lineHeight 16 give 144, so offsets above 144
		// step down by one pixel.
		if (scrollOffset > (GameDisplay.screenHeight >> 1) - lineHeight && System.currentTimeMillis() - lastScrollTime >= 100L) {
			--scrollOffset;
			lastScrollTime = System.currentTimeMillis();
		}

		if (count == maxVisibleLines) {
			// With the offset above the threshold this gives fewer than maxVisibleLines: offset
			// 160 with max 8 gives (144 + 128 - 160) / 16 = 7.
			count = ((GameDisplay.screenHeight >> 1) - lineHeight + lineHeight * maxVisibleLines - scrollOffset) / lineHeight;
		}
		graphics.setClip(posX, GameDisplay.screenHeight >> 1, width, lineHeight * (maxVisibleLines - 1) - (lineHeight >> 1));
		for (int idx = 0; idx < count; ++idx) {
			line = messages.elementAt(idx);
			if (idx == count - 1 && idx != messages.size()) {
				GameDisplay.drawShadowedString((String) line, drawX, lineHeight * idx + scrollOffset, 0XDDDDDD, 0X999999, 20, graphics);

			} else if (scrollOffset <= GameDisplay.screenHeight >> 1 && idx == 0) {
				GameDisplay.drawShadowedString((String) line, drawX, lineHeight * idx + scrollOffset, 0XDDDDDD, 0X999999, 20, graphics);
			} else {
				GameDisplay.drawShadowedString((String) line, drawX, lineHeight * idx + scrollOffset, 0XFFFFFF, 0X999999, 20, graphics);
			}
		}

		graphics.setClip(0, 0, width, height);
		// An offset at or below the threshold, including the starting 0, drops one message per
		// paint until it climbs past.
		if (scrollOffset <= (GameDisplay.screenHeight >> 1) - lineHeight) {
			scrollOffset += lineHeight;
			messages.removeElementAt(0);
			if (pendingLines.size() > 0) {
				pendingLines.removeElementAt(0);
			}
		}
	}

	public final void release() {
		messages = null;
		pendingLines = null;
	}

	public final void paint(Graphics graphics) {
		if (messages.size() > 0) {
			if (messages.size() < maxVisibleLines) {
				drawLines(0, messages.size(), graphics);
			} else {
				drawLines(0, maxVisibleLines, graphics);
			}
		}
	}
}
