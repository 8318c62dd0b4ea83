/*
 * Plain mutable holder of four public double fields, default zero.
 */
package lib.cedd;

public class Neighborhood
{
	public double Area1;
	public double Area2;
	public double Area3;
	public double Area4;
}
