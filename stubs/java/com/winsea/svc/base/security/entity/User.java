/* Stand-in for the maker's User entity (not available here): the signed-in user. */
package com.winsea.svc.base.security.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {

    private String userId;

    private String compId;

}
