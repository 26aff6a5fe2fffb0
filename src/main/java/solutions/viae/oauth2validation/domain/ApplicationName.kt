package solutions.viae.oauth2validation.domain
