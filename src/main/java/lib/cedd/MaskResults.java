/*
 * Plain mutable holder of five public double values, default zero.
 */
package lib.cedd;

public class MaskResults
{
	public double Mask1;
	public double Mask2;
	public double Mask3;
	public double Mask4;
	public double Mask5;
}
