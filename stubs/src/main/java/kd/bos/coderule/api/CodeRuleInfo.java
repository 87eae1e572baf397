// Stand-in for the host platform: an enabled code rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
