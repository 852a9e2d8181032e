/*
 * Runs against the MariaDB InnoDB dialect, set through the test property, and checks that JPQL
 * accepts BITAND and that HibernateDMLEventListener prints inserts, updates and deletes. The
 * listener is appended to the session factory's event registry inside the test, so it stays
 * registered for the rest of that application context. OutputCaptureExtension captures the output,
 * which is then searched for the listener's text.
 */
package bralabex.data.jpa.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;

import javax.persistence.EntityManagerFactory;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import bralabex.data.jpa.CommonDao;
import bralabex.data.service.CommonService;
import testapp.TestApplication;
import testapp.domain.Customer;
import testapp.domain.PurchaseOrder;

/** BITAND with the MariaDB dialect, and DML logging. */
@SpringBootTest(classes = TestApplication.class, properties = "spring.jpa.database-platform=bralabex.data.jpa.dialect.MariaDBInnoDBDialect")
@ExtendWith(OutputCaptureExtension.class)
class DialectAndDmlLoggingTest {
	@Autowired
	CommonService service;
	@Autowired
	CommonDao dao;
	@Autowired
	EntityManagerFactory emf;

	@Test
	void bitAndInJpql() {
		PurchaseOrder six = new PurchaseOrder("six", null, 1);
		six.setFlags(6);
		PurchaseOrder one = new PurchaseOrder("one", null, 1);
		one.setFlags(1);
		service.persist(Arrays.asList(six, one));
		// flags 6 has bit 2 set and flags 1 does not, so only "six" passes.
		assertThat(dao.findAll(String.class, "select o.name from PurchaseOrder o where BITAND(o.flags, 2) = 2")).containsExactly("six");
		// 6 AND 3 is binary 110 & 011 = 010, which is 2.
		assertThat(dao.getSingleLong("select BITAND(o.flags, 3) from PurchaseOrder o where o.name = ?1", "six")).isEqualTo(2);
	}

	@Test
	void dmlIsLogged(CapturedOutput output) {
		HibernateDMLEventListener listener = new HibernateDMLEventListener();
		// The event registry is reached by unwrapping the factory to Hibernate's
		// SessionFactoryImpl. The same listener is then appended for all three post-event types.
		EventListenerRegistry registry = emf.unwrap(SessionFactoryImpl.class).getServiceRegistry().getService(EventListenerRegistry.class);
		registry.appendListeners(EventType.POST_INSERT, listener);
		registry.appendListeners(EventType.POST_UPDATE, listener);
		registry.appendListeners(EventType.POST_DELETE, listener);

		Customer c = new Customer("before");
		service.persist(c);
		// An insert line names the class and the id, and shows property values in the name=value#
		// form.
		assertThat(output).contains("INSERT " + Customer.class.getName() + "{id=" + c.getId() + "}").contains("name=before#");
		Customer stored = service.find(Customer.class, c.getId());
		stored.setName("after");
		service.merge(stored);
		// An update line shows the changed property as old=>new.
		assertThat(output).contains("UPDATE " + Customer.class.getName()).contains("name:before=>after");
		service.removeById(Customer.class, c.getId(), true);
		assertThat(output).contains("DELETE " + Customer.class.getName() + "{id=" + c.getId() + "}");
	}
}
