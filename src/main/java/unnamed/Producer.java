package unnamed;

/** Work that gives a value, run by BackgroundCall. */
public interface Producer {
    Object run() throws Exception;
}
