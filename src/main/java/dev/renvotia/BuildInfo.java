/*
 * Holds the update repository identifier, in owner/name form, as a shared constant.
 */
package dev.renvotia;

final class BuildInfo {

  static final String UPDATE_REPO = "example-user/ftl-android";
}
