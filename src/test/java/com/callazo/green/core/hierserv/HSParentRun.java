package com.callazo.green.core.hierserv;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.HSScheduleDownloadProcessor;
import com.callazo.green.core.download.NetworkResults;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleDate;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.CloneNodeHelper;

import java.util.Set;

/**
 * The parent server of {@link HierarchicalServersTest}, in a JVM of its own: a new Derby system,
 * behind the licence check, that includes hierarchical servers (password args[1]) and has a child
 * system link whose server entry holds the child's address (args[0]). It sends its schedule to the
 * child (the schedule download of the link) and a new operator (as the operator sync does), prints
 * SENT and ends.
 */
public final class HSParentRun
{
    public static void main(String[] args)
    {
        try
        {
            // The soap feature must be licensed before the system is created and the SOAP clients
            // are used.
            LicensedState.begin("WC", "WS", "8.0", "product.config.features=soap");
            CoreTestSystems.enter();
            CoreTestSystems.create("parent1");
            CoreDatabaseServer.open("parent1", false, true, CoreDatabaseServer.TOOLS_MODE);
            // The operator exists before the sync, so the child can only get "Bob Builder" from
            // changeOperator below.
            new CreateOperatorFromIdentity().create(new FederatedIdentity() {
                public String getLoginId() { return "bob"; }
                public String getDisplayName() { return "Bob"; }
                public String getSubjectId() { return "bob"; }
                public Set<String> getRoles() { return Set.of("administrator"); }
            });
            CoreNode link;
            try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
            {
                HSUtil.setEnabled(cs, true);
                // This must equal the child's password, which the test passes as args[1].
                HSUtil.setPassword(cs, args[1]);
                CoreNode entry = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/config/serverlist"), "/defs/core/serverlist/server", "child1", true);
                entry.getExpectedChild("address").setValueString(args[0]);
                CoreNode geo = cs.getExpectedNode("/trees/geographic");
                // the child system's link, named as the child's own location (its geographic root pushed down)
                link = CloneNodeHelper.createChildByClone(geo, "/defs/core/new_serv", "area", true);
                // The link points at the server entry that holds the child's address.
                link.setAttribute(CoreNode.HSVALUE, "/trees/config/serverlist/child1");
                ScheduleDate date = (ScheduleDate) Schedule.getScheduleTemplate((short) 21, ScheduleCategory.OCCUPANCY, 0);
                date.setDate(new CJDateContent(2026, 3, 10, CJDateContent.ANY));
                date.addTransition(new Schedule.Transition(new CJTimeContent(8, 0, 0, 0), "occupied"));
                ScheduleUtility.addSchedule(geo, date);
                // Committed before sending, so the schedule and the link are stored when the
                // download runs.
                cs.commit();

                new HSScheduleDownloadProcessor(new NoOpProgressReporter()).downloadItem(null, link, new NetworkResults(0), DownloadTaskMasker.Schedules);
                System.out.println("SCHEDULES SENT");

                CoreNode bob = Operator.getOperatorNode(cs, "bob");
                bob.setDisplayName("Bob Builder");
                new HSSyncClient().changeOperator(bob);
                cs.commit();
                System.out.println("OPERATOR SENT");
            }
            CoreDatabaseServer.close();
            System.out.println("SENT");
            // exit ends this JVM even if client threads linger. The test checks the exit code, 0
            // here and 1 on any Throwable.
            System.exit(0);
        }
        catch (Throwable e)
        {
            // The trace goes to stdout, which the test merges with stderr into its log and prints.
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }
}
