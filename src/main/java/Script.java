/**
 * One scripted sequence. Row 0 holds its trigger id in [1], row 2 the number of condition rows,
 * which follow from row 3; the op rows come next, a row starting with -100 ends them, and the last
 * row gives the trigger to wait for next (-1 lets the level complete).
 */
final class Script
{
	short ops[][];
	int start;
	int pc;

	Script(short ops[][])
	{
		this.ops = ops;
		start = 3 + ops[2][0];
	}

	final void reset()
	{
		pc = 0;
	}
}
