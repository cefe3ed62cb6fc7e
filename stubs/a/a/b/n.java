// Stand-in for the phone platform's Displayable: something the Display can show.
package a.a.b;

/**
 * Empty, unlike the platform's Displayable, which has size and command methods.
 */
public abstract class n
{
}
