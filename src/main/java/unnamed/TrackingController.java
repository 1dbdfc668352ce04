/*
 * Lifecycle component that activates, hides, deactivates or removes a trackable by long ID, or
 * sets its label or level.
 */
package unnamed;

public interface TrackingController extends LifecycleComponent {
	void activate(final long trackableID);
	void hide(final long trackableID);
	void deactivate(final long trackableID);
	void remove(final long trackableID);
	void setLabel(final long trackableID, final String label);
	void setLevel(final long trackableID, final int level);
}
