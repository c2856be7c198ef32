/*
 * Runs each layout type on the demo panel and polls until it takes effect. EXPAND, ARRANGE1 and
 * ARRANGE2 must pull the overlapping buttons x2 and x3 apart. FIT must bring x3 inside the visible
 * part of the math panel. The FIT case uses a 650-wide frame so that x3 starts outside the view,
 * while the others use 1000 so that it starts inside. Bounds and the visible area are read on the
 * event thread because the layout moves buttons while the test thread waits.
 */
package ri.core.pangolin.arrange;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import ri.core.pangolin.PangoTestSupport;
import ri.core.pangolin.gui.ChgrButn;
import ri.core.pangolin.gui.PanelMath;
import ri.core.pangolin.gui.PangoEditor;

class LayoutTest {

	@Test
	void layoutsSeparateOverlappingButtonsAndFitBringsThemIntoView() throws Exception {
		for (AlgoType type : new AlgoType[] {AlgoType.EXPAND, AlgoType.ARRANGE1, AlgoType.ARRANGE2, AlgoType.FIT}) {
			JFrame frame = new JFrame();
			PangoEditor editor = new PangoEditor();
			try {
				PangoTestSupport.showDemoPanel(frame, editor, type == AlgoType.FIT ? 650 : 1000);
				ChgrButn x2 = PangoTestSupport.button(editor, "x2");
				ChgrButn x3 = PangoTestSupport.button(editor, "x3");		// placed over x2 and right of the visible part of a narrow panel
				PanelMath math = PangoTestSupport.find(editor, PanelMath.class).get(0);
				Map<ChgrButn, Point> before = new HashMap<ChgrButn, Point>();
				for (ChgrButn b : PangoTestSupport.find(math, ChgrButn.class))
					before.put(b, b.getLocation());
				assertTrue(overlap(x2, x3));
				assertEquals(type != AlgoType.FIT, inView(x3, math));

				editor.reLayout(type);
				// Instead of one check, the result is polled every 50 ms for up to 10 seconds.
				long end = System.currentTimeMillis() + 10000;
				if (type == AlgoType.FIT) {
					while (!inView(x3, math) && System.currentTimeMillis() < end)
						Thread.sleep(50);
					assertTrue(inView(x3, math), x3.getBounds() + " not in " + math.getVisibleRect());
				} else {
					while (overlap(x2, x3) && System.currentTimeMillis() < end)
						Thread.sleep(50);
					assertFalse(overlap(x2, x3), type + " left " + x2.getBounds() + " and " + x3.getBounds() + " overlapping");
					if (type == AlgoType.EXPAND) {		// only the right one of the pair moves
						// A short extra wait lets any further moves finish before every other
						// button is compared with its starting location.
						Thread.sleep(300);
						for (ChgrButn b : before.keySet())
							if (b != x3)
								assertEquals(before.get(b), b.getLocation(), b.getChangerModel().getParam("id"));
					}
				}
			} finally {
				// Stopping the layout in finally ends its work even when an assertion failed,
				// before the frame is disposed and the next type starts.
				editor.stopLayout();
				frame.dispose();
			}
		}
	}

	private static boolean overlap(ChgrButn a, ChgrButn b) throws Exception {
		Rectangle[] r = new Rectangle[2];
		PangoTestSupport.onEdt(() -> { r[0] = a.getBounds(); r[1] = b.getBounds(); });
		return r[0].intersects(r[1]);
	}

	private static boolean inView(ChgrButn b, PanelMath math) throws Exception {
		boolean[] in = new boolean[1];
		PangoTestSupport.onEdt(() -> in[0] = math.getVisibleRect().contains(b.getBounds()));
		return in[0];
	}
}
