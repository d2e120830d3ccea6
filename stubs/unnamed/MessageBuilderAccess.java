package unnamed;

/**
 * Stand-in for the ad SDK's access token of MessageBuilder's second constructor (the ad SDK can't be had here).
 */
public final class MessageBuilderAccess {
}
