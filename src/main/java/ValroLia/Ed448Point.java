package ValroLia;

/**
 * An edwards448 point.
 */
public class Ed448Point extends EdPoint
{
}
