package ValroLia;

/**
 * An Ed25519 point (R' = [S]B - [k]A in verification), despite its name.
 */
public class EdScalar extends EdPoint
{
}
