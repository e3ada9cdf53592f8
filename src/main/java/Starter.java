/**
 * Constructor accepts a Hero and does nothing with it; the class has no fields.
 */
final class Starter
{
	Starter(Hero hero)
	{
	}
}
