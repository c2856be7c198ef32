/*
 * Shows either styled text or an image in a JLabel. "contents" sets the text, font and color from
 * an RiString. "setimage" fetches image bytes through the guru manager and keeps them as a base
 * icon, which is rescaled to the label's full current size on every resize, without keeping its
 * aspect ratio. "align" sets the horizontal alignment.
 */
package ri.core.rtpanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.util.Csv;
import ri.core.util.RiString;

public class RtWidget_Label extends RtWidget_ {

	private ImageIcon _baseIcon = null;
	private ImageIcon _scaledIcon = null;

	protected RtWidget_Label(RtPanel rtPanel) {

		super(rtPanel, "Label");

		JLabel label = new JLabel();
		setGuiComponent(label);

		label.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				componentWasResized(e);
			}
		});
	}

	/**
	 * Scaling always starts from the unscaled _baseIcon, so repeated resizes do not compound one
	 * scaled copy into another.
	 */
	private void componentWasResized(ComponentEvent e) {

		JLabel label = (JLabel) getGuiComponent();

		// no image has been set yet
		if (_baseIcon == null) return;

		int imageW = _baseIcon.getIconWidth();
		int imageH = _baseIcon.getIconHeight();

		Dimension sz = label.getSize();
		int tmpH = sz.height;
		int tmpW = sz.width;

		// nothing to scale to while the label has no area
		if (tmpW <= 0 || tmpH <= 0) return;

		_scaledIcon = new ImageIcon(_baseIcon.getImage().getScaledInstance(tmpW, tmpH, Image.SCALE_SMOOTH));
		label.setIcon(_scaledIcon);
	}

	//--------------------------------------------------------------------------------
	// Message handling
	//--------------------------------------------------------------------------------

	@Override
	protected boolean parseSubMsg(String cmd, String val) {

		//--------------------------------------------------
		// "contents"
		//--------------------------------------------------
		if (cmd.equals("contents")) {

			RiString rs = new RiString(val);
			JLabel label = (JLabel) getGuiComponent();
			label.setText(rs.getString());
			rs.setFontFor(label);
			rs.setColorFor(label);

			return true;
		}

		//--------------------------------------------------
		// "setimage"
		//--------------------------------------------------
		if (cmd.equals("setimage")) {

			GuruMgr guru = GuruAccess.instance();
			// With no shared instance a local hookup is tried; if that also yields null, nothing
			// is fetched, yet the command still counts as handled.
			if (guru == null) guru = GuruAccess.localHookup(false);

			if (guru != null) {
				try {

					String[] openAttrib = Csv.toArrayIgnoreQuotes(val, '\u001E', -1);
					Query query = new Query(openAttrib);
					byte[] imageData = guru.objRetrieve(query);

					JLabel label = (JLabel) getGuiComponent();
					_baseIcon = new ImageIcon(imageData);

					int imageW = _baseIcon.getIconWidth();
					int imageH = _baseIcon.getIconHeight();

					Dimension sz = label.getSize();
					int tmpH = sz.height;
					int tmpW = sz.width;

					// A label not yet laid out has zero size, so the icon is left unset here and
					// first applied by componentWasResized once the label gets an area.
					if (tmpW > 0 && tmpH > 0) {
						_scaledIcon = new ImageIcon(_baseIcon.getImage().getScaledInstance(tmpW, tmpH, Image.SCALE_SMOOTH));
						label.setIcon(_scaledIcon);
					}

				} catch (Exception e) {
					// A failure while building the query or retrieving the data is reported on
					// both Emit and standard output rather than thrown.
					Emit.out("RtWidget_Label error: "+e);
					System.out.println("RtWidget_Label. Error fetching label icon: "+e);
				}
			}

			return true;
		}

		//--------------------------------------------------
		// "align"
		//--------------------------------------------------
		if (cmd.equals("align")) {

			JLabel label = (JLabel) getGuiComponent();

			if (val == null) val = "";
			val = val.toLowerCase();

			// Matching is by substring in this order, so a value holding both "right" and "left"
			// aligns right; a value holding none keeps the current alignment.
			if (val.indexOf("right") >= 0) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			} else if (val.indexOf("left") >= 0) {
				label.setHorizontalAlignment(SwingConstants.LEFT);
			} else if (val.indexOf("center") >= 0) {
				label.setHorizontalAlignment(SwingConstants.CENTER);
			}

			return true;
		}

		return super.parseSubMsg(cmd, val);
	}

}
