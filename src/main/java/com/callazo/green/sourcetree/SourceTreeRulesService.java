/*
 * Serves reads and edits of source-tree rules as DomainResponse values. Reads go through
 * findSourceTreeRuleSetsByTreeReferenceName, which picks every enabled tree, the user-defined set,
 * or one named tree. It loads each tree root's rules into its own SourceTreeRulesCache and wraps
 * them in SourceTreeProperties. Add and update validate the reference names first; add, update and
 * delete then share crudSourceTreeRule, which opens a session, loads the cache, runs a precheck
 * and the change, writes the cache back and commits. Failures are mostly reported as error
 * payloads rather than thrown.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.common.CJException;
import com.callazo.green.commontree.NotationHelper;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.restfoundation.responses.PayloadErrorEntity;
import com.callazo.green.utility.InteropParentRefNameValidator;
import com.callazo.green.utility.ReferenceNameValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class SourceTreeRulesService {
    public DomainResponse<List<SourceTreeProperties>> findSourceTreeRuleSetsByTreeReferenceName(String treeReferenceName) {
        try {
            DomainResponse<List<SourceTreeProperties>> rulesList;
            // The keywords user and all match in any letter case; any other value is looked up as
            // a single tree name.
            if ("user".equalsIgnoreCase(treeReferenceName)) {
                rulesList = findAllUserDefinedSourceTreeRuleSets();
            } else if ("all".equalsIgnoreCase(treeReferenceName)) {
                rulesList = findAllSourceTreeRuleSets();
            } else {
                rulesList = findSourceTreeRuleSet(treeReferenceName);
            }
            return rulesList;
        } catch (Exception e) {
            return new DomainResponse<>(new PayloadErrorEntity().addTitle(e.getMessage()).addServerErrorAsServerError().addLangKey("@lang_serverError"));
        }
    }

    public DomainResponse<List<SourceTreeProperties>> findAllSourceTreeRuleSets() {
        return findSourceTreeRuleSets(session -> new SourceTreeService().getAllEnabledSourceTrees(session));
    }

    public DomainResponse<List<SourceTreeProperties>> findAllUserDefinedSourceTreeRuleSets() {
        return findSourceTreeRuleSets(session -> new SourceTreeService().getAllEnabledUserDefinedSourceTrees(session));
    }

    private DomainResponse<List<SourceTreeProperties>> findSourceTreeRuleSets(Function<CoreDataSession, List<TreeProperties>> sourceTreeRuleSetsfilter) {
        List<SourceTreeProperties> sourceTrees = new ArrayList<>();
        // Exceptions inside this block are printed and returned to the caller as a server-error
        // response instead of a partial list.
        try (final CoreDataSession newSession = CoreDataSession.open(4)) {
            // The filter function decides which trees are listed; both callers supply one that
            // asks a new SourceTreeService.
            final List<TreeProperties> allSourceTrees = sourceTreeRuleSetsfilter.apply(newSession);

            for (final TreeProperties next : allSourceTrees) {
                // A fresh cache per tree, because initialize appends to its list and sets the
                // support flag for one node only.
                final SourceTreeRulesCache sourceTreeRulesCache = new SourceTreeRulesCache();
                final CoreNode treeNode = next.getTreeRootNode(newSession, next.getTreeType());
                final List<SourceTreeRuleContext> srcTreeRules = sourceTreeRulesCache.initialize(treeNode);

                // Entries in a listing get an empty notation, while the single-tree lookup
                // computes one with NotationHelper.
                sourceTrees.add(new SourceTreeProperties(treeNode.getReferenceName(), treeNode.getDisplayName(), "", srcTreeRules, TreeType.isUserDefineable(next.getTreeType())));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new DomainResponse<>(new PayloadErrorEntity().addTitle(e.getMessage()).addServerErrorAsServerError().addLangKey("@lang_serverError"));
        }
        return new DomainResponse<>(sourceTrees);
    }

    /**
     * Uses the caller's session; an unknown tree name yields a client-error response instead of an
     * exception.
     */
    DomainResponse<List<SourceTreeProperties>> findSourceTreeRuleSet(CoreDataSession session, String treeName) {
        TreeProperties treeProperties = TreeProperties.getSourceTreeProperties(session, treeName);
        if (treeProperties == null) {
            return new DomainResponse<>(
                    new PayloadErrorEntity()
                            .addDetail("Error finding ruleset.")
                            .addTitle("Tree [" + treeName + "] does not exist.")
                            .addBadRequestAsClientError()
                            .addLangKey("@lang_SourceTreeDoesNotExist"));
        }
        final SourceTreeRulesCache sourceTreeRulesCache = new SourceTreeRulesCache();
        final CoreNode treeNode = treeProperties.getTreeRootNode(session, treeProperties.getTreeType());
        final List<SourceTreeRuleContext> srcTreeRules = sourceTreeRulesCache.initialize(treeNode);

        List<SourceTreeProperties> sourceTrees = new ArrayList<>();
        // Always returns a one-element list, so the result type matches the multi-tree queries.
        sourceTrees.add(new SourceTreeProperties(treeName, treeProperties.getDisplayName(), new NotationHelper().findNotation(treeNode), srcTreeRules, TreeType.isUserDefineable(treeProperties.getTreeType())));
        return new DomainResponse<>(sourceTrees);
    }

    private DomainResponse<List<SourceTreeProperties>> findSourceTreeRuleSet(String treeName) throws SourceTreeException {
        // Any exception, including one thrown while opening or closing the session, is wrapped in
        // SourceTreeException.
        try (final CoreDataSession newSession = CoreDataSession.open(4)) {
            return findSourceTreeRuleSet(newSession, treeName);
        } catch (Exception exception) {
            throw new SourceTreeException(exception);
        }
    }

    public DomainResponse addSourceTreeRule(String treeName, SourceTreeRuleContext ruleContext) {
        // Name validation runs before any session is opened, so invalid patterns never reach the
        // database.
        DomainResponse error = validateRule(ruleContext);
        if (error.hasError())
            return error;
        // The precheck rejects a rule already present in the tree; on a tree whose root does not
        // support rules, addRule changes nothing but the save still runs.
        return crudSourceTreeRule(treeName, strc -> strc.addRule(ruleContext), strc -> strc.doesThisRuleAlreadyExist(ruleContext));
    }

    public DomainResponse updateSourceTreeRule(String treeName, SourceTreeRuleContext ruleContext, SourceTreeRuleContext updatedRuleContext) {
        // Only the new values are validated, and updates pass a precheck that always returns null.
        DomainResponse error = validateRule(updatedRuleContext);
        if (error.hasError())
            return error;
        return crudSourceTreeRule(treeName, strc -> strc.updateRule(ruleContext, updatedRuleContext), strc -> null);
    }

    @Nullable DomainResponse validateRule(SourceTreeRuleContext ruleContextToValidate) {
        // The child pattern is checked first, and the parent pattern only if the child passes, so
        // at most one error is reported.
        ReferenceNameValidator validator = new ReferenceNameValidator("childReferenceName");
        PayloadErrorEntity error = validator.validateReferenceNameContent(ruleContextToValidate.getChildReferenceNamePattern(), false, (msgDetail, langKey) -> {
            return new PayloadErrorEntity().addLangKey(langKey).addBadRequestAsClientError().addDetail(msgDetail).addTitle(msgDetail).addInvalidParameterDetail("childReferenceName", "", "", "");
        });
        if (error == null) {
            // INTEROP rules check the parent pattern with InteropParentRefNameValidator; every
            // other type checks it with the same validator class used for the child.
            if (ruleContextToValidate.getRuleType().equals(RuleType.INTEROP)) {
                InteropParentRefNameValidator interopRefNameValidator = new InteropParentRefNameValidator("parentReferenceName");
                error = interopRefNameValidator.validateParentReferenceNameContent(ruleContextToValidate.getParentReferenceNamePattern(), (msgDetail, langKey) -> {
                    return new PayloadErrorEntity().addLangKey(langKey).addBadRequestAsClientError().addDetail(msgDetail).addTitle(msgDetail).addInvalidParameterDetail("parentReferenceName", "", "", "");
                });
            } else {
                validator = new ReferenceNameValidator("parentReferenceName");
                error = validator.validateReferenceNameContent(ruleContextToValidate.getParentReferenceNamePattern(), false, (msgDetail, langKey) -> {
                    return new PayloadErrorEntity().addLangKey(langKey).addBadRequestAsClientError().addDetail(msgDetail).addTitle(msgDetail).addInvalidParameterDetail("parentReferenceName", "", "", "");
                });
            }
        }
        // A DomainResponse built without an error means the rule is valid; callers test it with
        // hasError.
        if (error != null) {
            return new DomainResponse(error);
        }
        return new DomainResponse();
    }

    public DomainResponse deleteSourceTreeRule(String treeName, SourceTreeRuleContext ruleContext) {
        // Removal matches on both patterns and the type; a context that is not present is still
        // recorded as deleted, and the stored rules are rewritten.
        return crudSourceTreeRule(treeName, strc -> strc.removeRule(ruleContext), strc -> null);
    }

    private DomainResponse crudSourceTreeRule(String treeName, Consumer<SourceTreeRulesCache> crudLambda, Function<SourceTreeRulesCache, DomainResponse> precheckLamdba)  {
        // Commits only after the inner call returns normally; a precheck or not-found response
        // also reaches the commit, without any rule having been changed.
        try (final CoreDataSession newSession = CoreDataSession.open(5)) {
            DomainResponse domainResponse = crudSourceTreeRule(newSession, treeName, crudLambda, precheckLamdba);
            newSession.commit();
            return domainResponse;
        } catch (CoreDatabaseException | TreeWalkerException e) {
            return new DomainResponse(new PayloadErrorEntity().addTitle(e.getMessage()).addServerErrorAsServerError().addLangKey("@lang_serverError"));
        }
    }

    private DomainResponse crudSourceTreeRule(CoreDataSession session, String treeName, Consumer<SourceTreeRulesCache> crudLambda, Function<SourceTreeRulesCache, DomainResponse> precheckLamdba) throws TreeWalkerException, CoreDatabaseException {
        // The steps run in a fixed order: find the tree, load its rules into a new cache, run the
        // precheck, apply the change, then write the cache back.
        TreeProperties treeProperties = TreeProperties.getSourceTreeProperties(session, treeName);
        if (treeProperties == null)
            return new DomainResponse(new PayloadErrorEntity()
                    .addTitle("Tree node not found")
                    .addLangKey("@lang_TreeNotFound")
                    .addNotFoundAsClientError()
                    .addInvalidParameterDetail("treenode", "Tree not found", "Treenode must exist and be a source tree node.", "@lang_TreeNotFound"));
        CoreNode treeRootNode = treeProperties.getTreeRootNode(session, treeProperties.getTreeType());
        SourceTreeRulesCache sourceTreeRulesCache = new SourceTreeRulesCache();
        sourceTreeRulesCache.initialize(treeRootNode);
        DomainResponse precheckResonse = precheckLamdba.apply(sourceTreeRulesCache);
        // A non-null precheck result ends the operation before any rule is changed or saved.
        if (precheckResonse != null)
            return precheckResonse;
        crudLambda.accept(sourceTreeRulesCache);
        // The save compares the cache with the rules stored on this same root node and applies
        // only the differences.
        sourceTreeRulesCache.saveSourceTreeRulesToCore(treeRootNode);
        return new DomainResponse();
    }
}
