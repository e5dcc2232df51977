package ValroLia;

/**
 * An edwards448 point (the addend R in verification), despite its name.
 */
public class Ed448Scalar extends EdPoint
{
}
