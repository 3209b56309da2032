/*
 * Spring Data MongoDB repository for Property documents with String ids, whose derived queries
 * find or delete every entry of one profile.
 */
package su.obvaza.loyalty.util.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.util.domain.Property;

public interface PropertyMongoRepository extends MongoRepository<Property, String> {

    List<Property> findByProfile(String activeProfile);

    void deleteByProfile(String activeProfile);

}
