/*
 * Names constant nodes from their class or resource attribute and always shows an output pad. The
 * value is taken from the first present of constant, state and value.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_StateConstant extends RiChgr_State {

	public RiChgr_StateConstant() {
	}

	public RiChgr_StateConstant(OmapRitdbNode tn) {
		super(tn);
	}
	
	@Override
	public String getTheName() {
		// A class of RiFloatButton, in any letter case, names the widget "button" whatever its
		// resource.
		String smClassName = (_omNode == null ? null : _omNode.getValueAsStringIgnoreCase("class"));
		if ( smClassName != null && smClassName.equalsIgnoreCase("RiFloatButton")) {
			return "button";
		}
		// This lookup is case-sensitive, unlike the others. A null node yields "--null--" as the
		// name, while an empty or missing resource falls back to "constant".
		String nm = (_omNode == null ? "--null--" : _omNode.getValueAsString("resource"));
		if ( nm != null && nm.length() > 0 ) {
			return nm;
		}
		return "constant";
	}

	@Override
	public boolean showOutputPad() {
		return true;
	}

	@Override
	public Object getTheValue() {
		String val = null;
		if ( _omNode == null ) { 
			return val;
		}
		// Unlike the base class, no units are appended. When none of the three attributes exist,
		// the value is the string "0".
		val = _omNode.getValueAsStringIgnoreCase("constant");
		if ( val == null ) {
			val = _omNode.getValueAsStringIgnoreCase("state");
		}
		if ( val == null ) {
			val = _omNode.getValueAsStringIgnoreCase("value");
		}
		if ( val == null ) {
			val = "0";
		}
		return val;
	}

}
