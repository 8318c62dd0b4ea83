/*
 * Holds four fixed double constants, shared through static access.
 */
package lib.cedd;

public class CeddVariable
{
	public static final double T0 = 14;
	public static final double T1 = 0.68;
	public static final double T2 = 0.98;
	public static final double T3 = 0.98;
}
