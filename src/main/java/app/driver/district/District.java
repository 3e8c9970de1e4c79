/*
 * One selectable district with its server-side enabled flag. It also holds a user-edited checked
 * flag, which starts equal to the enabled flag.
 */
package app.driver.district;

public class District {

    private int sn;
    private String countyName;
    private String districtName;
    private boolean enabled;
    private boolean checked;

    public District(int sn, String county, String district, boolean enabled) {
        this.sn = sn;
        this.countyName = county;
        this.districtName = district;
        this.enabled = enabled;
        this.checked = enabled;
    }

    public String getFullName() {
        return this.countyName + this.districtName;
    }

    public int getDistrictSn() {
        return this.sn;
    }

    /**
     * True only while the user's choice differs from the loaded value, so toggling back to the
     * original clears it.
     */
    public boolean isChanged() {
        return enabled != checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
