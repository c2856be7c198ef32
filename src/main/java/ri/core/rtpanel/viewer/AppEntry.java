package ri.core.rtpanel.viewer;

/**
 * One viewer app stored in a RITdb: the entity (ENTITY_TYPE=APP) and its DESCRIPTION.
 */
public class AppEntry {

	private long _entityId;
	private String _description;

	AppEntry(long entityId, String description) {
		_entityId = entityId;
		_description = description;
	}

	long entityId() {
		return _entityId;
	}

	public String description() {
		return _description;
	}
}
