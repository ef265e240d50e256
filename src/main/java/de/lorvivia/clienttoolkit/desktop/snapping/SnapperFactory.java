package de.lorvivia.clienttoolkit.desktop.snapping;

public enum SnapperFactory {
	DEFAULT() {
		@Override
		public Snapper create() {
			return new DefaultSnapper();
		}
	},
	CD() {
		@Override
		public Snapper create() {
			return new CDSnapper();
		}
	};

	public abstract Snapper create();


	/**
	 * looks up the snapper factory enum 
	 * @param id ignore case
	 * @return the appropriate factory or the {@link #DEFAULT} factory
	 */
	public static SnapperFactory byID(final String id) {
		// Matching is case-insensitive against the constant name; null or unknown ids fall back to
		// DEFAULT instead of failing.
		if (null != id) {
			for (SnapperFactory factory : SnapperFactory.values()) {
				if (id.equalsIgnoreCase(factory.name())) {
					return factory;
				}
			}
		}
		return SnapperFactory.DEFAULT;
	}
}
