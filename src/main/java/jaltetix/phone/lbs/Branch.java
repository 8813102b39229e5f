/*
 * A plain record for one branch with public fields; only distance is numeric, so the coordinates
 * stay text until a caller converts them.
 */
package jaltetix.phone.lbs;

/**
 * One keep-site branch, as BranchListParser reads it and the KeepSiteInfo table stores it. Every
 * value is kept as text; section and distance are filled by the lists that show it.
 */
public class Branch {
	public String name;
	public String district;
	public String strokeCount;
	public String keepsiteId;
	public String longitude;
	public String latitude;
	public String address;
	public String tel;
	public String period;
	public String section;
	public double distance;
}
