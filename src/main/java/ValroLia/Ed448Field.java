package ValroLia;

/**
 * An edwards448 point (the sides of the verification equation), despite its name.
 */
public class Ed448Field extends EdPoint
{
}
