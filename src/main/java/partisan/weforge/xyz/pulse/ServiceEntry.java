package partisan.weforge.xyz.pulse;

/**
 * One row of the services list; enabled follows the row's checkbox.
 */
public final class ServiceEntry {
    public final String mimetype;
    public final String label;
    /**
     * Not final: ServiceCheckedListener writes it when the checkbox changes.
     */
    public boolean enabled;
    public final boolean manual;

    public ServiceEntry(String mimetype, String label, boolean enabled, boolean manual) {
        this.mimetype = mimetype;
        this.label = label;
        this.enabled = enabled;
        this.manual = manual;
    }
}
