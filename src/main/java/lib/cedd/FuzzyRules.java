/*
 * Plain mutable holder of three integer inputs and one output.
 */
package lib.cedd;

public class FuzzyRules
{
	public int Input1;
	public int Input2;
	public int Input3;
	public int Output;
}
