/*
 * Wraps one share plan object and answers questions about the referenced objects in its two entry
 * collections. Every query re-reads the entries through refs, so results follow the wrapped
 * object's current rows. Identity checks compare either the stored id or the wrapped object
 * reference.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 共享方案包装：组织分录（orgentity.org）与方案分录（ruleentity.rule）
 */
public class JtjsShareDynamiciWrapper {

    private final DynamicObject shareDyn;

    public JtjsShareDynamiciWrapper(DynamicObject shareDyn) {
        this.shareDyn = shareDyn;
    }

    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    private List<DynamicObject> refs(String entry, String field) {
        // Rows whose reference field is empty are skipped, so they count for nothing in the
        // queries below.
        return shareDyn.getDynamicObjectCollection(entry).stream().map(v -> v.getDynamicObject(field))
                .filter(v -> v != null).collect(Collectors.toList());
    }

    private List<Long> ids(String entry, String field) {
        // distinct keeps first-seen order and removes repeats when the same object is picked on
        // several rows.
        return refs(entry, field).stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
    }

    private long count(String entry, String field, Long id) {
        // The Long argument is unboxed for ==, so a null id throws NullPointerException.
        return refs(entry, field).stream().filter(v -> v.getLong("id") == id).count();
    }

    private DynamicObject ref(String entry, String field, Long id) {
        // The first matching row wins; the result is null when no row matches.
        return refs(entry, field).stream().filter(v -> v.getLong("id") == id).findFirst().orElse(null);
    }

    public List<Long> getOrgIds() {
        return ids("orgentity", "org");
    }

    public List<Long> getPlanIds() {
        return ids("ruleentity", "rule");
    }

    public boolean existOrg(Long orgId) {
        return count("orgentity", "org", orgId) > 0;
    }

    public boolean existPlan(Long planId) {
        return count("ruleentity", "rule", planId) > 0;
    }

    public boolean existMultiOrg(Long orgId) {
        // More than one row referencing the org means it is listed twice or more.
        return count("orgentity", "org", orgId) > 1;
    }

    public boolean existMultiPlan(Long planId) {
        return count("ruleentity", "rule", planId) > 1;
    }

    public DynamicObject getOrg(Long orgId) {
        return ref("orgentity", "org", orgId);
    }

    public DynamicObject getPlan(Long planId) {
        return ref("ruleentity", "rule", planId);
    }

    public boolean isSameId(JtjsShareDynamiciWrapper other) {
        // A zero id never matches, so two objects both at id 0 differ here. isSameObj compares the
        // wrapped references instead.
        return shareDyn.getLong("id") != 0L && shareDyn.getLong("id") == other.shareDyn.getLong("id");
    }

    public boolean isSameObj(JtjsShareDynamiciWrapper other) {
        return shareDyn == other.shareDyn;
    }
}
